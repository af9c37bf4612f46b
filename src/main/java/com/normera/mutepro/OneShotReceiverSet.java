package com.normera.mutepro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Receives the start-of-mute alarms and the location-tracking alarm. A start alarm is handed to the
 * application as START_MUTE_EVENT; the tracking alarm, which carries the user activity, asks Play
 * services for one location fix that is delivered to LocationActivityClient.
 */
public class OneShotReceiverSet extends BroadcastReceiver
                                implements GoogleApiClient.ConnectionCallbacks,
                                           GoogleApiClient.OnConnectionFailedListener
{
    final static String TAG = "OneShotReceiverSet";

    private GoogleApiClient mGoogleApiClient;

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The application context is kept because the receiver's own context is only good during
        // onReceive. The cast to SmartMuteApplication below also needs it.
        mContext = context.getApplicationContext();
        // Only the presence of the extra picks the tracking path; its value is not read here.
        if (intent.hasExtra(SmartMuteApplication.INTENT_EXTRA_LAST_USER_ACTIVITY))
        {
            // The client is built and connected per broadcast. The fix is requested in
            // onConnected, so nothing happens here until Play services answers.
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }
        else
        {
            SmartMuteApplication application = (SmartMuteApplication) mContext;
            // The receiver's own context is passed on, not the application context kept above.
            application.handleAlarmEvent(context, intent, TAG, SmartMuteApplication.START_MUTE_EVENT);
        }
    }

    /**
     * Asks for a single high-accuracy fix, delivered to the same service intent as the geofence
     * and activity results.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        Intent intent = new Intent(mContext, LocationActivityClient.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same pending intent each time, so a
        // new request replaces the earlier one rather than adding another.
        PendingIntent callbackIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, SmartMuteApplication.LOCATION_REQUEST, callbackIntent);
        // The fix is delivered to the service through the pending intent, so the client is not
        // kept once the request is made.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        mGoogleApiClient.disconnect();
    }
}
