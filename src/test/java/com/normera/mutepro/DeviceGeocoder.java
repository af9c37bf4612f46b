package com.normera.mutepro;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder as the tests set it up: the places it knows by name. Robolectric's own
 * Geocoder shadow does not answer look-ups by name.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * Static so that every Geocoder built during a test sees the same places; the resetter empties
     * it, so no place carries over into the next test.
     */
    private static final Map<String, Address> places = new HashMap<String, Address>();

    static void knows(String name, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, name);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.put(name, address);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        // A name never given to knows, or a maxResults of zero or less, gives an empty list rather
        // than null.
        if (places.containsKey(locationName) && maxResults > 0) {
            found.add(places.get(locationName));
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
