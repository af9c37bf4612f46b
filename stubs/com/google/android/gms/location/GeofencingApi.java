// Stand-in for Google Play services' geofencing API: registers and removes fences on the device.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class GeofencingApi {

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent callbackIntent) {
        // The client need not be connected and the status is always success; Play services
        // requires a connection.
        Device.of(client.getContext()).addGeofences(request, callbackIntent);
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        Device.of(client.getContext()).removeGeofences(requestIds);
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent callbackIntent) {
        Device.of(client.getContext()).removeGeofences(callbackIntent);
        return new PendingResult<Status>(Status.SUCCESS);
    }
}
