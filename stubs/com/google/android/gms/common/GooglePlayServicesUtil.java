// Stand-in for Google Play services' GooglePlayServicesUtil: the text of a connection error code.
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static String getErrorString(int errorCode) {
        // Only SUCCESS has a name here; Play services names each known code.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
