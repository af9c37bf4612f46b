/*
 * Runs as an IntentService whose worker thread handles three kinds of intents one at a time: fused
 * location results, geofence transitions and activity recognition results. Location results and
 * geofence events switch the ringer through mutePhone and restorePhone, which read the mute
 * location's row and record a history event. The LocationMuteEventActive flag in the persistent
 * store stops either path from muting or restoring twice. Changes in zone, in whole kilometres or
 * in activity call requestLocationUpdates. It takes an interval from getAlarmUpdateInterval and
 * sets a repeating alarm to OneShotReceiverSet, or cancels that alarm when the user is still.
 * State carried between intents, such as last activity, zone and distance, is kept in the
 * persistent store.
 */
package com.normera.mutepro;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LocationActivityClient extends IntentService  {

    private static final String TAG = "LocationActivityClient";
    /**
     * Zone values stored under LastKnownZone; a fix at most DISTANCE_OF_RED_ZONE metres from a
     * mute location is RED_ZONE, anything farther is GREEN_ZONE.
     */
    public static final int RED_ZONE = 1;
    public static final int GREEN_ZONE = 2;

    /**
     * Constructor
     */
    public LocationActivityClient() {
        // The name passed to IntentService becomes the name of the worker thread that runs
        // onHandleIntent.
        super(TAG);
    }

    SmartMuteApplication application;
    Context mContext;

    @Override
    public void onCreate() {

        super.onCreate();

        // The cast requires the manifest to declare SmartMuteApplication as the application class,
        // otherwise a ClassCastException is thrown here.
        application = (SmartMuteApplication)getApplicationContext();

        mContext = this;

    }

    /**
     * Stored as LastKnownZone before any fix or after removeActivityUpdate, so the next location
     * result always counts as a zone change and reschedules the alarm.
     */
    private static final int INIT_ZONE = 0;
    /**
     * Red zone radius in metres; also the default distance, so before any fix has been stored the
     * device is treated as inside the red zone.
     */
    private static final int DISTANCE_OF_RED_ZONE = 150;

    static int getLastKnownShortestDistanceToMuteLocation() {
        // Returns the distance in metres stored by the last processed fix, or 150 when nothing has
        // been stored yet.
        return SmartMuteApplication.getIntFromPersistentStore("LastKnownShortestDistanceToMuteLocation", DISTANCE_OF_RED_ZONE);
    }

    static long getLastKnownShortestDistanceToMuteLocationTimeStamp() {
        // Returns 0 when no fix has been stored, which makes any later best location look newer in
        // requestLocationUpdates.
        return SmartMuteApplication.getLongFromPersistentStore("LastDistanceToMuteLocationTimeStamp", 0);
    }

    /**
     * Alarm intervals in milliseconds for AlarmManager; FAST_MOVING_ACTIVITY_RED_ZONE is also the
     * floor for green-zone intervals and the staleness margin for cached fixes.
     */
    private static final Long FAST_MOVING_ACTIVITY_RED_ZONE = Long.valueOf(8000);
    private static final Long SLOW_MOVING_ACTIVITY_RED_ZONE = Long.valueOf(10000);
    private static final Long SLOW_MOVING_ACTIVITY_IN_GEOFENCE_ZONE = Long.valueOf(20000);
    public static final Long MINIMUM_LOCATION_REQUEST_INTERVAL = Long.valueOf(7);

    /**
     * Called when a location result, a geofence event or a new activity is delivered.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Location location;
        int shortestDistancetoMuteLocation;
        int currentZone;

        if ((LocationResult.hasResult(intent))) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            // Only the newest fix of a batch is used; earlier locations in the result are ignored.
            location = locationResult.getLastLocation();
            if (location != null) {

                // The stored timestamp is wall-clock time of processing, not the fix time;
                // requestLocationUpdates compares cached fix times against it.
                SmartMuteApplication.putLongToPersistentStore("LastDistanceToMuteLocationTimeStamp",System.currentTimeMillis());
                shortestDistancetoMuteLocation = application.shortestDistance(location);

                SmartMuteApplication.putIntToPersistentStore("LastKnownShortestDistanceToMuteLocation",shortestDistancetoMuteLocation);

                //Building data package for logging
                boolean locationDebugEnabled = SmartMuteApplication.getBooleanFromPersistentStore("LocationDebugMode",false);

                if (locationDebugEnabled) {

                    logLocationEventData(location, shortestDistancetoMuteLocation);
                }


                boolean locationMuteEventActive = SmartMuteApplication.getBooleanFromPersistentStore("LocationMuteEventActive",false);
                // Leaving mute needs a distance above 15 while entering needs 0 or less, so for
                // example a distance of 10 while muted changes nothing and the phone stays muted.
                if (locationMuteEventActive && shortestDistancetoMuteLocation > 15){

                    //Exit Mute Zone
                    if (locationDebugEnabled) {
                        SmartMuteApplication.insertEvent(mContext,"GeoFence ", "manual exit event");
                    }
                    // The location ID is read from the store under
                    // ShortestDistanceToMuteLocationID rather than derived from this fix; 0 is
                    // used if no ID has been stored.
                    int locationID =SmartMuteApplication.getIntFromPersistentStore("ShortestDistanceToMuteLocationID",0);
                    restorePhone(mContext, application, locationID);
                    SmartMuteApplication.putBooleanToPersistentStore("LocationMuteEventActive",false);

                } else  if ((!locationMuteEventActive) && shortestDistancetoMuteLocation <= 0) {

                    //enter Mute Zone
                    if (locationDebugEnabled) {
                        SmartMuteApplication.insertEvent(mContext,"GeoFence ", "manual enter event");
                    }

                    int locationID =SmartMuteApplication.getIntFromPersistentStore("ShortestDistanceToMuteLocationID",0);
                    mutePhone(mContext, application,locationID);
                    SmartMuteApplication.putBooleanToPersistentStore("LocationMuteEventActive",true);

                }


                // Integer division truncates, so 2999 m gives 2 and 3000 m gives 3; crossing a
                // whole-kilometre boundary is enough to reschedule the alarm.
                int shortestDistanceToMuteLocationInKilloMeter = shortestDistancetoMuteLocation /1000;

                //Checking zone change to update Location Tracking Scheduling ...
                if (shortestDistancetoMuteLocation <= DISTANCE_OF_RED_ZONE ) {
                     currentZone = RED_ZONE;
                } else {
                    currentZone = GREEN_ZONE;
                }

                // Rescheduling happens only when the zone or the kilometre count differs from the
                // stored values, so repeated fixes within the same kilometre leave the alarm as it
                // is.
                if ((currentZone != SmartMuteApplication.getIntFromPersistentStore("LastKnownZone",INIT_ZONE)) ||
                        (shortestDistanceToMuteLocationInKilloMeter != SmartMuteApplication.getIntFromPersistentStore("LastDistanceToMuteLocationInKilloMeter",0) ) ) {

                    SmartMuteApplication.putIntToPersistentStore("LastKnownZone", currentZone);
                    SmartMuteApplication.putIntToPersistentStore("LastDistanceToMuteLocationInKilloMeter",shortestDistanceToMuteLocationInKilloMeter);

                    int currentUserActivity = SmartMuteApplication.getIntFromPersistentStore("LastUserActivity",DetectedActivity.UNKNOWN);

                    // The activity comes from the store because a location result carries none;
                    // with no activity seen yet it is UNKNOWN, which gets the vehicle rate in the
                    // green zone.
                    requestLocationUpdates(mContext, DISTANCE_ZONE_CHANGED, currentUserActivity, shortestDistancetoMuteLocation);
                }

            }
        }

        // The three checks run one after another on the same intent, so an intent carrying several
        // kinds of data is handled for each of them.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        //
        // GeoFenceEvent
        //


        if (geofencingEvent != null) {

            if (geofencingEvent.hasError()) {
                Log.d(TAG, "GeoFencingEvent has Error: " + geofencingEvent.getErrorCode());
            } else {
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                if (triggeringGeofences != null) {
                    // get the transition type
                     boolean locationDebugEnabled = SmartMuteApplication.getBooleanFromPersistentStore("LocationDebugMode",false);

                    int geofenceTransition = geofencingEvent.getGeofenceTransition();

                    boolean locationMuteEventActive =  SmartMuteApplication.getBooleanFromPersistentStore("LocationMuteEventActive",false);

                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                        if (locationDebugEnabled) {
                            SmartMuteApplication.insertEvent(mContext,"GeoFence ", "receive enter event");
                        }
                        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                        // Entering mutes again when the flag is already set but the ringer is back
                        // to normal, for example after the user turned the sound on by hand inside
                        // the zone.
                        if ((!locationMuteEventActive) || (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) ) {
                            for (int i = 0; i < triggeringGeofences.size(); i++) {
                                // Geofence request IDs must be decimal integers matching location
                                // row IDs; Integer.valueOf throws NumberFormatException on any
                                // other ID.
                                int locationID = Integer.valueOf(triggeringGeofences.get(i).getRequestId());
                                mutePhone(mContext, application, locationID);
                            }

                            SmartMuteApplication.putBooleanToPersistentStore("LocationMuteEventActive",true);

                        }
                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                        if (locationDebugEnabled) {
                            SmartMuteApplication.insertEvent(mContext,"GeoFence ", "receive exit event");
                        }

                        // A geofence exit is ignored while the user is still.

                        int currentUserActivity = SmartMuteApplication.getIntFromPersistentStore("LastUserActivity", DetectedActivity.UNKNOWN);

                        // Read only for the debug message below; its default of 10 differs from
                        // the 150 used by getLastKnownShortestDistanceToMuteLocation.
                        int lastNearestDistancetoMuteLocation = SmartMuteApplication.getIntFromPersistentStore("LastKnownShortestDistanceToMuteLocation", 10);

                        // Exits are applied only when the stored activity is not STILL; an UNKNOWN
                        // activity still restores the phone.
                        if ((currentUserActivity != DetectedActivity.STILL)) {
                            for (int i = 0; i < triggeringGeofences.size(); i++) {
                                int locationID = Integer.valueOf(triggeringGeofences.get(i).getRequestId());
                                restorePhone(mContext, application, locationID);
                            }

                            SmartMuteApplication.putBooleanToPersistentStore("LocationMuteEventActive",false);

                        } else {

                            if(locationDebugEnabled) {
                                SmartMuteApplication.insertEvent(mContext, "Overrule GeoFence exit", String.format("User activity = %s, nearest distance = %d", currentUserActivity, lastNearestDistancetoMuteLocation));
                            }

                        }

                    }

                }

             }
        }

        //
        // User Activity Recognition
        //

        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            DetectedActivity currentActivityRecord = result.getMostProbableActivity();
            boolean changedActivity = false;
            int currentUserActivity = SmartMuteApplication.getIntFromPersistentStore("LastUserActivity", DetectedActivity.UNKNOWN);

             // Only these four types update the stored activity; any other type, including
             // UNKNOWN, leaves the stored activity and the alarm schedule unchanged.
             switch (currentActivityRecord.getType()) {
                case DetectedActivity.IN_VEHICLE: {
                    if (currentUserActivity != DetectedActivity.IN_VEHICLE) {
                        changedActivity = true;
                    }
                    currentUserActivity = DetectedActivity.IN_VEHICLE;
                    break;
                }
                case DetectedActivity.ON_BICYCLE: {
                    if (currentUserActivity != DetectedActivity.ON_BICYCLE) {
                        changedActivity = true;
                    }
                    currentUserActivity = DetectedActivity.ON_BICYCLE;
                    break;
                }
                case DetectedActivity.ON_FOOT: {
                    if (currentUserActivity !=  DetectedActivity.ON_FOOT) {
                        changedActivity = true;
                    }
                    currentUserActivity = DetectedActivity.ON_FOOT;
                    break;
                }
                case DetectedActivity.STILL: {
                    if (currentUserActivity != DetectedActivity.STILL) {
                        changedActivity = true;
                    }
                    currentUserActivity = DetectedActivity.STILL;
                    break;
                }
                default:
                    break;
            }

            if (changedActivity ) {
                SmartMuteApplication.putIntToPersistentStore("LastUserActivity",currentUserActivity);
                // Uses the stored distance, which requestLocationUpdates may refresh from a newer
                // cached fix before it picks the interval.
                requestLocationUpdates(mContext, USER_ACTYIVITY_CHANGED, currentUserActivity, LocationActivityClient.getLastKnownShortestDistanceToMuteLocation());
            }
        }
    }

    static String activityType(int type) {
        String currentUserActivityString = "UNKNOWN";
        switch (type) {
                case DetectedActivity.IN_VEHICLE: {
                    currentUserActivityString = "IN_VEHICLE";
                    break;
                    }
                case DetectedActivity.ON_BICYCLE: {
                    currentUserActivityString = "ON_BICYCLE";
                    break;
                    }
                case DetectedActivity.ON_FOOT: {
                    currentUserActivityString = "ON_FOOT";
                    break;
                    }
                case DetectedActivity.STILL: {
                    currentUserActivityString = "STILL";
                    break;
                    }
                }

        return currentUserActivityString;

    }

    /**
     * These trigger types only choose the debug event title; the scheduling itself does not depend
     * on them.
     */
    private static final int USER_ACTYIVITY_CHANGED = 2;
    private static final int DISTANCE_ZONE_CHANGED = 1;

    /**
     * Cancels the repeating alarm for a still user; otherwise, when active mute locations exist,
     * refreshes the distance and sets the alarm at an interval for the activity and distance. With
     * no active locations it changes nothing, so an alarm that is already set keeps running.
     */
    private void requestLocationUpdates(Context context, int eventTriggerType, int userActiviy, int shortestDistancetoMuteLocationInMeter) {

        String eventTitle;

        if ( eventTriggerType == USER_ACTYIVITY_CHANGED)
            eventTitle = "Activity Changed";
        else
            eventTitle = "Distance or zone changed";

        boolean locationDebugEnabled = SmartMuteApplication.getBooleanFromPersistentStore("LocationDebugMode",false);

        if (userActiviy == DetectedActivity.STILL) {
            if (locationDebugEnabled) {

                SmartMuteApplication.insertEvent(mContext, eventTitle, "Activity = " + "STILL");
            }
            // Only the alarm is cancelled; location results that are already queued are still
            // handled by onHandleIntent.
            LocationActivityClient.removeLocationUpdates(context);

        } else if (SmartMuteApplication.numberOfActiveMuteLocations(application) > 0) {
            // no need for location tracking service if there are not active mute locations in data base
            //
            // if we have more recent location data than value stored in persistent-store, update it

            Location bestLocation = getLastBestLocation();
            // A cached fix is used only when it is more than 8000 ms newer than the stored
            // timestamp; for example, a stored time of 100000 needs a fix time above 108000.
            if (bestLocation != null && (bestLocation.getTime() > getLastKnownShortestDistanceToMuteLocationTimeStamp() + FAST_MOVING_ACTIVITY_RED_ZONE)) {

                shortestDistancetoMuteLocationInMeter = application.shortestDistance(bestLocation);
                if (locationDebugEnabled) {
                    SmartMuteApplication.insertEvent(mContext, "More recent location data available", String.format ("Shortest distance recalculated to %d",shortestDistancetoMuteLocationInMeter));
                }
                // Stores the fix time rather than the current time, unlike the location-result
                // path in onHandleIntent.
                SmartMuteApplication.putLongToPersistentStore("LastDistanceToMuteLocationTimeStamp",bestLocation.getTime());
                SmartMuteApplication.putIntToPersistentStore("LastKnownShortestDistanceToMuteLocation",shortestDistancetoMuteLocationInMeter);
            }

            long distanceChecktimer = getAlarmUpdateInterval(userActiviy, shortestDistancetoMuteLocationInMeter);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The user activity extra goes to OneShotReceiverSet with each alarm firing.
            Intent i =  new Intent(mContext, OneShotReceiverSet.class);

            i.putExtra("com.normera.mutepro.user_activity", userActiviy);

            // The request code must stay equal to the one in removeLocationUpdates so cancel
            // finds this alarm. FLAG_CANCEL_CURRENT replaces any earlier alarm intent and its
            // extras.
            PendingIntent osSetPendingIntent = PendingIntent.getBroadcast(mContext, SmartMuteApplication.LOCATION_UPDATE_REQUEST_ID, i , PendingIntent.FLAG_CANCEL_CURRENT);

            // The first trigger is the current time, so the alarm fires at once and then every
            // distanceChecktimer milliseconds.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),distanceChecktimer, osSetPendingIntent);

            if (locationDebugEnabled) {

                SmartMuteApplication.insertEvent(context, String.format("Start Timer (%s)", eventTitle), String.format("Activity = %s, distance to location = %d, alarm interval = %d", activityType(userActiviy), shortestDistancetoMuteLocationInMeter, distanceChecktimer));
            }
        }
    }

    public static void removeLocationUpdates(Context context) {

        Intent i = new Intent(context, OneShotReceiverSet.class);

        // PendingIntent matching ignores extras, so this intent without the user activity extra
        // still matches and cancels the alarm set with it in requestLocationUpdates.
        PendingIntent osReceiverSetPendingIntent = PendingIntent.getBroadcast(context, SmartMuteApplication.LOCATION_UPDATE_REQUEST_ID, i, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(osReceiverSetPendingIntent);

        if (SmartMuteApplication.getBooleanFromPersistentStore("LocationDebugMode", false)) {
            SmartMuteApplication.insertEvent(context, "Stop Timer", "Turn Off");
        }
    }

    /**
     * Stops activity updates for a service PendingIntent with request code 0, then resets
     * activity, zone and distance to their defaults so the next location result reschedules from
     * scratch.
     */
    public static void removeActivityUpdate(Context context, GoogleApiClient googleApiClient ) {

        Intent i = new Intent(context, LocationActivityClient.class);
        // Removal only works when this PendingIntent matches the one used to register: same
        // service class and request code 0.
        PendingIntent activityRecognitionIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // Stop the Activity Recognition service.
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityRecognitionIntent);

        SmartMuteApplication.putIntToPersistentStore("LastUserActivity",DetectedActivity.UNKNOWN);
        SmartMuteApplication.putIntToPersistentStore("LastKnownZone",INIT_ZONE);
        SmartMuteApplication.putIntToPersistentStore("LastKnownShortestDistanceToMuteLocation", DISTANCE_OF_RED_ZONE);

        if (SmartMuteApplication.getBooleanFromPersistentStore("LocationDebugMode", false)) {
            SmartMuteApplication.insertEvent(context, "Stop Activity Recognition", "Turn Off");
        }

    }


    /**
     * Returns the newer of the cached GPS and network fixes, with GPS winning unless the network
     * fix leads by more than MILLISECONDS_4_MIN; without fine or coarse permission both stay null
     * and the result is null.
     */
    private Location getLastBestLocation() {
        Location locationGPS = null;
        Location locationNet = null;
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(mContext, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED
            ||  ContextCompat.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED) {

            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // A missing fix counts as time 0, so a present fix always looks newer than a missing one.
        long gpsLocationTime = 0;
        if (null != locationGPS) { gpsLocationTime = locationGPS.getTime(); }

        long netLocationTime = 0;
        if (null != locationNet) { netLocationTime= locationNet.getTime(); }

        // prefer the network fix only when it is more than a minute newer than the GPS fix
        if ( SmartMuteApplication.MILLISECONDS_4_MIN < netLocationTime - gpsLocationTime ) {
            return locationNet;
        }
        else {
            return locationGPS;
        }
    }

    /**
     * Picks the repeating alarm interval in milliseconds: fixed values while muted or in the red
     * zone, otherwise a value scaled by distance. For example, a walker 100 m away and not muted
     * gets 10000, and the same walker while muted gets 20000.
     */
    private static long getAlarmUpdateInterval(int userActivity, int shortestDistancetoMuteLocationInMeter) {

        // STILL, UNKNOWN and other activities keep this 10000 ms default in the muted and red-zone
        // branches.
        long distanceCheckInterval = SLOW_MOVING_ACTIVITY_RED_ZONE;

        if (SmartMuteApplication.getBooleanFromPersistentStore("LocationMuteEventActive",false)) {

            switch (userActivity) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                    distanceCheckInterval = FAST_MOVING_ACTIVITY_RED_ZONE;
                    break;
                case DetectedActivity.ON_FOOT:
                    distanceCheckInterval = SLOW_MOVING_ACTIVITY_IN_GEOFENCE_ZONE;
                    break;
                case DetectedActivity.STILL:
                default:
                    break;
            }
        } else if (shortestDistancetoMuteLocationInMeter <= DISTANCE_OF_RED_ZONE ) // in red zone
        {
            switch(userActivity) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                    distanceCheckInterval = FAST_MOVING_ACTIVITY_RED_ZONE;
                    break;

                case DetectedActivity.ON_FOOT:
                    distanceCheckInterval = SLOW_MOVING_ACTIVITY_RED_ZONE;
                    break;
                default:
                    break;
            }

        } else
        {
            switch(userActivity) {

                case DetectedActivity.IN_VEHICLE:
                default:
                    // Distance times 1000 divided by a metres-per-period constant gives
                    // milliseconds; 1000L forces long arithmetic so large distances do not
                    // overflow int.
                    distanceCheckInterval = (shortestDistancetoMuteLocationInMeter * 1000L )/SmartMuteApplication.VEHICLE_DISTANCE_IN_METERS_TO_SAMPLE_DURATION;
                    break;
                case DetectedActivity.ON_BICYCLE:
                    distanceCheckInterval = (shortestDistancetoMuteLocationInMeter *1000L )/SmartMuteApplication.BICYCLE_DISTANCE_IN_METERS_TO_SAMPLE_DURATION;
                    break;
                case DetectedActivity.ON_FOOT:
                    distanceCheckInterval = (shortestDistancetoMuteLocationInMeter * 1000L )/SmartMuteApplication.WALKING_DISTANCE_IN_METERS_TO_SAMPLE_DURATION;
                    break;
            }

            // Raises short green-zone intervals to 8000 ms; for example, a computed 5000 becomes
            // 8000.
            if (distanceCheckInterval < FAST_MOVING_ACTIVITY_RED_ZONE)
                distanceCheckInterval = FAST_MOVING_ACTIVITY_RED_ZONE;

        }

        return distanceCheckInterval;
    }


    /**
     * Sets the ringer mode stored for the location when it differs from the current mode, notifies
     * when the notification preference is on (default true), and records a location event. Does
     * nothing if the location row is not found.
     */
    private static void mutePhone(Context context, SmartMuteApplication application, int locationID) {

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Calendar now = Calendar.getInstance();
        long timeNow = now.getTimeInMillis();

        Cursor cur;


        cur = application.smartMuteData.queryLocation(locationID);
        if(cur.getCount()>=1) {


            String name = cur.getString(cur.getColumnIndex("name"));


            String address = cur.getString(cur.getColumnIndex("address"));
            int ringerMode = cur.getInt(cur.getColumnIndex("ringerMode"));

            if (ringerMode != audio.getRingerMode()) {
                SmartMuteApplication.setRingerMode(ringerMode);

                if (SmartMuteApplication.getPreferenceCheckBoxStatus(context.getString(R.string.preference_notification_key), true)) {

                    SmartMuteApplication.sendNotification(context, SmartMuteApplication.getPhoneModeString(context,ringerMode), name,false, null);
                }
            }
            // The history event is inserted even when the ringer already had the location's mode.
            SmartMuteData muteEvent = new SmartMuteData(context, locationID, name, address, timeNow, TimeZone.getDefault().getID(),ringerMode,SmartMuteData.LOCATION_EVENT); //Add the new location history item
            muteEvent.insertMuteEvent();

        }

        cur.close();
        // Both the cursor and the location database are closed on every path, including when no
        // row is found.
        SmartMuteData.closeLocationRowDB();
    }


    //
    // Restores the normal ringer for a location unless a time mute is active,
    // and records the restore event for the location.
    //
    private static void restorePhone(Context context, SmartMuteApplication application, int locationID) {

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        boolean isTimeMuteActive = SmartMuteApplication.getBooleanFromPersistentStore("TimeMuteEventActive",false);


        Calendar now = Calendar.getInstance();
        long timeNow = now.getTimeInMillis();

        Cursor cur;

        cur = application.smartMuteData.queryLocation(locationID);
        if (cur.getCount() >= 1) {


            // Only switch back to normal when no time mute is active
            if ((!isTimeMuteActive) && (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {

                SmartMuteApplication.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                if (SmartMuteApplication.getPreferenceCheckBoxStatus(context.getString(R.string.preference_notification_key), true)) {
                    SmartMuteApplication.sendNotification(context, "", context.getResources().getString(R.string.muteNowCancelled), true, null);
                }
            }


            String name = cur.getString(cur.getColumnIndex("name"));


            String address = cur.getString(cur.getColumnIndex("address"));


            SmartMuteData muteEvent = new SmartMuteData(context, locationID, name, address, timeNow, TimeZone.getDefault().getID(), AudioManager.RINGER_MODE_NORMAL, 2);
            muteEvent.insertMuteEvent();
        }

        cur.close();

        SmartMuteData.closeLocationRowDB();
    }

    private void logLocationEventData(Location location, int shortestDistancetoMuteLocationInMeter) {

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        long timeStamp = location.getTime();


        // The counter grows by one for each logged fix and keeps counting across intents, so the
        // debug description shows each fix's sequence number.
        int locationDatarequestCount = SmartMuteApplication.getIntFromPersistentStore("LastLocationDataRequestCount",0)+1;
        SmartMuteApplication.putIntToPersistentStore("LastLocationDataRequestCount", locationDatarequestCount);
        String datapackageDescription =  String.format("Distance=%d (%d)", shortestDistancetoMuteLocationInMeter, locationDatarequestCount);

        SmartMuteData locationData = new SmartMuteData(mContext, datapackageDescription, activityType(SmartMuteApplication.getIntFromPersistentStore("LastUserActivity",DetectedActivity.UNKNOWN)), lat, lng, timeStamp);
        locationData.insertLocationTrackingEvent();

    }

}
