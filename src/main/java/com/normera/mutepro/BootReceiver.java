/*
 * Restores mute state after the device boots: it clears the stored time and location event flags,
 * resets the last user activity, reschedules mute events and checks the mute locations table for
 * an enabled geofence. Only when one is enabled does it keep the broadcast alive with goAsync and
 * connect a Play services client. Once connected it registers geofences and, on success, requests
 * activity recognition updates. A connection failure, a geofence failure without a resolution or
 * an activity recognition failure turns off the enabled mute locations and posts a notification.
 * Each result callback and the connection failure handler end in disconnectAndFinish.
 */
package com.normera.mutepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;

public class BootReceiver extends BroadcastReceiver
                           implements GoogleApiClient.ConnectionCallbacks,
                                      GoogleApiClient.OnConnectionFailedListener{

	public static final String TAG = "SureMute BootReceiver";
	
	/**
	 * Built only when an enabled mute location exists, so the connection callbacks below run only
	 * after onReceive has set it.
	 */
	private GoogleApiClient mGoogleApiClient;
	
	/** Keeps the boot broadcast alive until the Play services calls are done. */
	private BroadcastReceiver.PendingResult mPendingResult;
	
	static SmartMuteApplication application;
	
	private Context mContext;
	
	public BootReceiver(){
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Kept because the connection callbacks run after onReceive returns and still need a
		// context for strings and notifications.
		mContext = context;
		application = (SmartMuteApplication) mContext.getApplicationContext();
		
		// Reset the mute event flags after boot
		SmartMuteApplication.putBooleanToPersistentStore
			("TimeMuteEventActive", false);
		SmartMuteApplication.putBooleanToPersistentStore
			("LocationMuteEventActive", false);
		//Set last known user activity to UNKNOWN by default
		SmartMuteApplication.putIntToPersistentStore
			("LastUserActivity", 
					DetectedActivity.UNKNOWN);
		
		// Runs whether or not any mute location is enabled.
		application.scheduleMuteEvents(context, false, false);
		
		boolean activeMuteLocation = false;
		
		Cursor cursor = application.smartMuteData.queryMuteLocations();
		// Stops at the first row whose geofence_status is 1; any other value counts as disabled.
		// An empty table leaves activeMuteLocation false and skips Play services entirely.
		while (cursor.moveToNext()) {
			boolean enabled = cursor.getInt(cursor
					.getColumnIndex("geofence_status")) == 1;
			if (enabled) {	
				activeMuteLocation = true;
				break;
			}
		}
		cursor.close();
		SmartMuteData.closeMuteLocationsDB();
		
		if(activeMuteLocation){
			// goAsync must come before connect, or the broadcast could end when onReceive returns,
			// before the callbacks that call finish on this result.
			mPendingResult = goAsync();
			mGoogleApiClient = new GoogleApiClient.Builder(context)
								.addApi(LocationServices.API)
								.addApi(ActivityRecognition.API)
								.addConnectionCallbacks(this)
								.addOnConnectionFailedListener(this)
								.build();
			mGoogleApiClient.connect();
		}
		
	}
	
	/**
	 * Sets geofence_status to 0 for each row at 1, so the next boot finds nothing enabled and does
	 * not connect.
	 */
	private void disableMuteLocationEvents() {
		Cursor cursor = application.smartMuteData.queryMuteLocations();
		while (cursor.moveToNext()) {
			int mGeoFenceID = cursor.getInt(cursor
					.getColumnIndex("_id"));
			boolean enabled = cursor.getInt(cursor
					.getColumnIndex("geofence_status")) == 1;
			if (enabled)
				application.smartMuteData.updateSmartMuteLocationStatus(
						mGeoFenceID, 0);
		}
		cursor.close();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Turn off the location mute events and notify the user that
		// geo-fence registering failed
		int error = result.getErrorCode();
		disableMuteLocationEvents();
		SmartMuteApplication.sendNotification(mContext, "",
				mContext.getString(R.string.mute_location_register_failed),
				true,
				String.format(mContext.getString(R.string.geoFenceConnectionError),
												  error));
		disconnectAndFinish();
	}

	@Override
	public void onConnected(Bundle connectionHint) {

	
		com.google.android.gms.common.api.PendingResult<Status> registerResult;	

		// The client must stay connected until the callback chain below calls disconnectAndFinish.
		registerResult = SmartMuteApplication.registerGeoFence(mContext,application,mGoogleApiClient);

			
		registerResult.setResultCallback(new ResultCallback<Status>() {
			
			@Override
			public void onResult(Status status) {
				
				// On success the broadcast is finished by the inner activity recognition callback,
				// not here.
				if (status.isSuccess()) {
												
					com.google.android.gms.common.api.PendingResult<Status> activityResult;
					activityResult = SmartMuteApplication.activityUpdatesRequest(mContext, application, mGoogleApiClient,SmartMuteApplication.START_ACTIVITY_RECOGNITION_BOOT_UP_MODE);
					activityResult.setResultCallback(new ResultCallback<Status>() {
						
						// Function will be called after we binded activity recognition
						@Override
						public void onResult(Status status) {
							if(!status.isSuccess()){
								disableMuteLocationEvents();
								String errMsg = status.getStatusMessage();
								SmartMuteApplication.sendNotification(mContext, "",
										mContext.getString(R.string.setup_activity_recognition_failed), true,
										errMsg);
								Log.e(TAG, "Activity recognition request failed: " + errMsg);
							}
							disconnectAndFinish();
						}
						
					});
						
				} else if (!status.hasResolution()) {
					// Reached only for failures without a resolution; a failure that has one skips
					// this cleanup and notification.
					disableMuteLocationEvents();
					// notify the user that registering failed
					int errorCode = status.getStatusCode();
					String statusMsg;
					if(errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE){
						statusMsg = mContext.getString(R.string.location_settings_title);
					}else{
						statusMsg = String.format(mContext
								.getString(R.string.geoFenceRegisterErrorFormat),
								errorCode);
					}
					SmartMuteApplication.sendNotification(mContext, "",
							mContext.getString(R.string.mute_location_register_failed),
							true,
							statusMsg);
					Log.e(TAG, "GeoFence registering failed: " + status.getStatusMessage());

				}
				// Every unsuccessful status, with or without a resolution, ends the broadcast
				// here.
				if (!status.isSuccess()) {
					disconnectAndFinish();
				}
			}
		});
	}

	/** Ends the Play services work of this boot: the client is released and the broadcast ends. */
	private void disconnectAndFinish() {
		mGoogleApiClient.disconnect();
		mPendingResult.finish();
	}

	/**
	 * Left empty, so a suspended connection does not call disconnectAndFinish.
	 */
	@Override
	public void onConnectionSuspended(int code) {
		
	}

}
