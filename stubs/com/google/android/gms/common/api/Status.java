// Stand-in for Google Play services' Status: the status code of a Play services call (0 is success).
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return isSuccess() ? null : "status " + statusCode;
    }

    /**
     * This is always false; no status here carries a resolution.
     */
    public boolean hasResolution() {
        return false;
    }
}
