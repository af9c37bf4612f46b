// Part of the Google Play services stand-in: the device's side of geofencing and fused location.
// It follows the device's fixes from Android's LocationManager and sends each registered
// PendingIntent what Play services would: geofence transitions and location results.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class Device implements LocationListener {
    private static Device current;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<String, Fence> fences = new LinkedHashMap<String, Fence>();
    private final Map<PendingIntent, Integer> locationRequests = new LinkedHashMap<PendingIntent, Integer>();

    private static final class Fence {
        final Geofence.Circle circle;
        final PendingIntent callback;
        boolean inside;

        Fence(Geofence.Circle circle, PendingIntent callback) {
            this.circle = circle;
            this.callback = callback;
        }
    }

    /** The device of the running application; a new application starts with a new device. */
    static Device of(Context anyContext) {
        Context application = anyContext.getApplicationContext();
        if (current == null || current.context != application) {
            current = new Device(application);
        }
        return current;
    }

    private Device(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Fixes come from GPS and network both, with no minimum time or distance, so every
                // fix goes out, unlike the fused provider, which merges sources and paces updates
                // by the request's interval.
                locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // the provider is missing or the location permission is not granted: no fixes from it
            }
        }
    }

    static boolean send(Context context, PendingIntent callback, Intent fillIn) {
        try {
            callback.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }

    private Location lastKnownLocation() {
        Location newest = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (RuntimeException e) {
                // no fix from this provider
            }
        }
        return newest;
    }

    void addGeofences(GeofencingRequest request, PendingIntent callback) {
        Location location = lastKnownLocation();
        ArrayList<String> entered = new ArrayList<String>();
        for (Geofence geofence : request.geofences) {
            Fence fence = new Fence((Geofence.Circle) geofence, callback);
            fence.inside = location != null && fence.circle.contains(location);
            fences.put(geofence.getRequestId(), fence);
            if (fence.inside) {
                entered.add(geofence.getRequestId());
            }
        }
        if (!entered.isEmpty() && (request.initialTrigger & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
            sendTransition(callback, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        }
    }

    void removeGeofences(Iterable<String> requestIds) {
        for (String requestId : requestIds) {
            fences.remove(requestId);
        }
    }

    void removeGeofences(PendingIntent callback) {
        Iterator<Fence> iterator = fences.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().callback.equals(callback)) {
                iterator.remove();
            }
        }
    }

    void requestLocationUpdates(LocationRequest request, PendingIntent callback) {
        // The request's interval and priority are ignored; only its number of updates is kept.
        locationRequests.put(callback, request.numUpdates);
    }

    private void sendTransition(PendingIntent callback, int transition, ArrayList<String> requestIds) {
        // The intent carries no triggering location, which a Play services geofencing event would
        // have.
        send(context, callback, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds));
    }

    @Override
    public void onLocationChanged(Location location) {
        for (PendingIntent callback : new ArrayList<PendingIntent>(locationRequests.keySet())) {
            ArrayList<Location> fixes = new ArrayList<Location>();
            fixes.add(location);
            send(context, callback, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, fixes));
            int left = locationRequests.get(callback) - 1;
            if (left > 0) {
                locationRequests.put(callback, left);
            } else {
                locationRequests.remove(callback);
            }
        }
        for (Map.Entry<String, Fence> entry : new ArrayList<Map.Entry<String, Fence>>(fences.entrySet())) {
            Fence fence = entry.getValue();
            boolean inside = fence.circle.contains(location);
            if (inside != fence.inside) {
                fence.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                // Only enter and exit are tracked; Play services also sends dwell transitions
                // after a loitering delay, which this device never does.
                if ((fence.circle.transitionTypes & transition) != 0) {
                    ArrayList<String> ids = new ArrayList<String>();
                    ids.add(entry.getKey());
                    sendTransition(fence.callback, transition, ids);
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
