// Stand-in for Google Play services' DetectedActivity: an activity the device detected, with the
// real type values (the app stores them in its preferences).
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;

    private final int type;

    /**
     * Confidence is dropped, unlike Play services.
     */
    public DetectedActivity(int type, int confidence) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
