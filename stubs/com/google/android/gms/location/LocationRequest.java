// Stand-in for Google Play services' LocationRequest, with the real priority value.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Accepts zero or less; Play services throws.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    /** Each fix of the device is delivered, whatever the interval asked for. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    /** The device's fixes are all of one accuracy. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
