// Stand-in for Google Play services' fused location API: the device's next fixes go to the
// request's PendingIntent, up to its number of updates.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        Device.of(client.getContext()).requestLocationUpdates(request, callbackIntent);
        return new PendingResult<Status>(Status.SUCCESS);
    }
}
