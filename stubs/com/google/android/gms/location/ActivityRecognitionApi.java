// Stand-in for Google Play services' activity recognition API: keeps the PendingIntent that asked
// for updates and sends it each activity the device detects.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ActivityRecognitionApi {
    private Context context;
    private PendingIntent callback;

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        context = client.getContext();
        // Only one PendingIntent is kept, and a new request replaces the last one.
        callback = callbackIntent;
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(callback)) {
            callback = null;
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }

    /** The device's side: a new detection goes to the registered PendingIntent, if any. */
    public boolean sendResult(ActivityRecognitionResult result) {
        if (callback == null) {
            return false;
        }
        return Device.send(context, callback, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
    }
}
