/*
 * Drives the app's mute-location features under Robolectric, from the Location tab down to the
 * database, the geofences, the ringer mode and the tracking alarm. Places are typed into the add
 * form, and the DeviceGeocoder shadow resolves their addresses to points. officeAdded starts the
 * device 1 degree north of the office and saves the Office place. The tests then move the device
 * with TestDevice.moveTo and hand the service intents that follow to TestDevice.runLocationClient.
 * geofenceEvents and locationResults split those intents into fence transitions and location
 * fixes, so a test can replay only one kind. Addresses live in the shadow's static map, so each
 * test registers the ones it needs.
 */
package com.normera.mutepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 10, the map of job 11 and the location trace of job 15: mute locations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class MuteLocationTest {

    /**
     * The office and the cafe share a longitude and lie 0.1 degree of latitude apart, about 11 km.
     * That keeps each 150 m fence far from the other place.
     */
    static final double OFFICE_LAT = 40.0;
    static final double OFFICE_LNG = -75.0;
    static final double CAFE_LAT = 40.1;
    static final double CAFE_LNG = -75.0;

    /**
     * Database checks go through its smartMuteData, and toast checks compare against its strings.
     */
    private final SmartMuteApplication app = TestDevice.app();

    /** The add button on the Location tab, the place typed in, found and saved. */
    private SmartMuteLocationAdd addPlace(MainActivity main, String name, double latitude, double longitude) {
        // The tab is selected on every call, so addPlace works whatever tab the previous step left
        // open.
        TestDevice.selectTab(main, MainActivity.LOCATION_TAB);
        TestDevice.click(main, R.id.fab);
        // The fab click starts the form activity; the fields are filled on that instance.
        SmartMuteLocationAdd add = TestDevice.next(main, SmartMuteLocationAdd.class);
        ((EditText) add.findViewById(R.id.editTextLocationName)).setText(name);
        ((EditText) add.findViewById(R.id.editTextLocationAddress)).setText(name + " street 1");
        // A NaN latitude leaves the address unknown to the geocoder, so the save must fail with
        // the address-not-found toast. Otherwise "<name> street 1" is registered at the given
        // point; for example, addPlace(main, "Nowhere", NaN, 0) registers nothing.
        if (!Double.isNaN(latitude)) {
            DeviceGeocoder.knows(name + " street 1", latitude, longitude);
        }
        // The form is returned so callers can check whether saving finished it.
        TestDevice.click(add, R.id.buttonSaveLocationAdd);
        return add;
    }

    /**
     * Walks the mute-location rows and returns the cursor left open on the first row whose name
     * matches. Returns null when no row matches, so callers can assert that a place is gone.
     */
    private Cursor place(String name) {
        Cursor places = app.smartMuteData.queryMuteLocations();
        while (places.moveToNext()) {
            if (places.getString(places.getColumnIndex("name")).equals(name)) {
                return places;
            }
        }
        return null;
    }

    /**
     * Keeps only intents that carry a triggering geofence list. Other started intents, such as
     * location results, are dropped.
     */
    private static List<Intent> geofenceEvents(List<Intent> intents) {
        List<Intent> events = new ArrayList<Intent>();
        for (Intent intent : intents) {
            if (GeofencingEvent.fromIntent(intent).getTriggeringGeofences() != null) {
                events.add(intent);
            }
        }
        return events;
    }

    /**
     * Keeps only intents holding a LocationResult, so a test can replay fixes without also
     * replaying fence transitions.
     */
    private static List<Intent> locationResults(List<Intent> intents) {
        List<Intent> results = new ArrayList<Intent>();
        for (Intent intent : intents) {
            if (LocationResult.hasResult(intent)) {
                results.add(intent);
            }
        }
        return results;
    }

    /**
     * Sends the activity with confidence 100, requiring the send to succeed, and lets the looper
     * run. Every service intent that results then goes to the location client, so the app has
     * reacted to the activity before the next assertion.
     */
    private static void detect(int activityType) {
        assertTrue(ActivityRecognition.ActivityRecognitionApi.sendResult(
                new ActivityRecognitionResult(new DetectedActivity(activityType, 100), System.currentTimeMillis(), 0)));
        TestDevice.idle();
        TestDevice.runLocationClient(TestDevice.startedServices());
    }

    /**
     * The device starts at 41.0 north, about 111 km from the office, so no transition fires until
     * the later move onto the office point.
     */
    @Test
    public void aPlaceIsFoundStoredAndItsGeofenceRegistered() {
        MainActivity main = TestDevice.startMain();
        TestDevice.moveTo(41.0, -75.0);
        SmartMuteLocationAdd add = addPlace(main, "Office", OFFICE_LAT, OFFICE_LNG);
        TestDevice.idle();

        assertTrue(add.isFinishing());
        Cursor office = place("Office");
        // A new place is stored at its geocoded point with radius 150 and geofence_status 1 (on).
        // The suremute_text_1 column only has to exist.
        assertEquals(OFFICE_LAT, office.getDouble(office.getColumnIndex("latitute")), 1e-9);
        assertEquals(150, office.getInt(office.getColumnIndex("geofence_radius")));
        assertEquals(1, office.getInt(office.getColumnIndex("geofence_status")));
        assertTrue(office.getColumnIndex("suremute_text_1") >= 0);
        office.close();
        // The result is dropped so the count after the move holds only what the move starts:
        // exactly one geofence event.
        TestDevice.startedServices();

        TestDevice.moveTo(OFFICE_LAT, OFFICE_LNG);
        assertEquals(1, geofenceEvents(TestDevice.startedServices()).size());
    }

    @Test
    public void anEmptyNameOrAnAddressNotFoundIsRefusedAndAThirdPlaceIsPastTheFreeLimit() {
        MainActivity main = TestDevice.startMain();
        // An empty name is refused with its toast, and the form stays open.
        SmartMuteLocationAdd add = addPlace(main, "", OFFICE_LAT, OFFICE_LNG);
        assertEquals(app.getString(R.string.emptyLocationNameMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // "Nowhere street 1" is unknown to the geocoder, so the save reports the address as not
        // found and stores no row.
        add = addPlace(main, "Nowhere", Double.NaN, 0);
        assertEquals(app.getString(R.string.addressNotFoundMessage), ShadowToast.getTextOfLatestToast());
        assertNull(place("Nowhere"));

        // With Office and Cafe stored, a third press of the fab shows the max-location toast
        // instead of the form.
        addPlace(main, "Office", OFFICE_LAT, OFFICE_LNG);
        addPlace(main, "Cafe", CAFE_LAT, CAFE_LNG);
        TestDevice.idle();
        TestDevice.click(main, R.id.fab);
        assertEquals(app.getString(R.string.maxLocationMessage), ShadowToast.getTextOfLatestToast());
    }

    /** Metres north of the office's fence edge (radius 150 m). */
    private static double northOfOfficeEdge(double metres) {
        // 111195 m is one degree of latitude on a sphere of radius 6371 km. For example, 10 m past
        // the edge gives 40 + 160 / 111195 ≈ 40.001439.
        return OFFICE_LAT + (150 + metres) / 111195.0;
    }

    /**
     * Sets up the tracking tests. The device sits outside the fence, the Office is saved, and the
     * services the save started go through the location client, so fence and tracking state exist
     * before the test moves.
     */
    private MainActivity officeAdded() {
        MainActivity main = TestDevice.startMain();
        TestDevice.moveTo(41.0, -75.0);
        addPlace(main, "Office", OFFICE_LAT, OFFICE_LNG);
        TestDevice.idle();
        TestDevice.runLocationClient(TestDevice.startedServices());
        return main;
    }

    @Test
    public void walkingInMutesAndWalkingOutRestoresWithHistoryRows() {
        officeAdded();
        // Entering the office fence sets vibrate, marks the location mute active in the persistent
        // store and writes one location history row. The default false makes the flag check fail
        // if the key was never written.
        TestDevice.moveTo(OFFICE_LAT, OFFICE_LNG);
        TestDevice.runLocationClient(TestDevice.startedServices());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, TestDevice.ringerMode());
        assertTrue(SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.LOCATION_MUTE_EVENT_ACTIVE, false));
        assertEquals(1, app.smartMuteData.getMuteEvents(SmartMuteData.LOCATION_EVENT).getCount());

        // Leaving restores normal ringing. The default true means the check passes only if the
        // flag was actually stored as false.
        TestDevice.moveTo(41.0, -75.0);
        TestDevice.runLocationClient(TestDevice.startedServices());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, TestDevice.ringerMode());
        assertFalse(SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.LOCATION_MUTE_EVENT_ACTIVE, true));
    }

    @Test
    public void aGeofenceExitWhileStillIsIgnoredAndLocationResultsKeepA15MetreBand() {
        officeAdded();
        // With the device reported STILL, only the exit transition after the move is fed to the
        // client, and the phone must stay on vibrate.
        detect(DetectedActivity.STILL);
        TestDevice.moveTo(OFFICE_LAT, OFFICE_LNG);
        TestDevice.runLocationClient(TestDevice.startedServices());
        TestDevice.moveTo(41.0, -75.0);
        TestDevice.runLocationClient(geofenceEvents(TestDevice.startedServices()));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, TestDevice.ringerMode());

        // Location results then decide by distance beyond the 150 m edge: 10 m keeps the mute and
        // 25 m lifts it. Coming back to 5 m, still outside the fence, does not mute again.
        TestDevice.moveTo(northOfOfficeEdge(10), OFFICE_LNG);
        TestDevice.runLocationClient(locationResults(TestDevice.startedServices()));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, TestDevice.ringerMode());
        TestDevice.moveTo(northOfOfficeEdge(25), OFFICE_LNG);
        TestDevice.runLocationClient(locationResults(TestDevice.startedServices()));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, TestDevice.ringerMode());
        TestDevice.moveTo(northOfOfficeEdge(5), OFFICE_LNG);
        TestDevice.runLocationClient(locationResults(TestDevice.startedServices()));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, TestDevice.ringerMode());
    }

    @Test
    public void theShortestDistanceIsToTheNearestFenceEdgeOfAPlaceThatIsOn() {
        Location here = new Location("gps");
        here.setLatitude(OFFICE_LAT);
        here.setLongitude(OFFICE_LNG);
        // With no place stored, the shortest distance is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, app.shortestDistance(here));
        new SmartMuteData(app, "Office", "", OFFICE_LAT, OFFICE_LNG, 150, 0, true).insertMuteLocation();
        long cafe = new SmartMuteData(app, "Cafe", "", CAFE_LAT, CAFE_LNG, 100, 0, true).insertMuteLocation();
        new SmartMuteData(app, "Closed", "", OFFICE_LAT, OFFICE_LNG + 0.0001, 500, 0, false).insertMuteLocation();
        // On the office centre the result is 0 minus the 150 m radius, so negative means inside.
        // The Closed place is about 8.5 m away with a 500 m fence, which would give about -491.
        // Because its status is off, it is skipped.
        assertEquals(-150, app.shortestDistance(here));
        // 0.001 degree south of the cafe is about 111 m from its centre, so about 11 m outside its
        // 100 m fence. The office edge is about 11 km away, so the cafe's id is stored as the
        // nearest place.
        here.setLatitude(CAFE_LAT - 0.001);
        int distance = app.shortestDistance(here);
        assertTrue(distance > 0 && distance < 20);
        assertEquals(cafe, SmartMuteApplication.getIntFromPersistentStore(SmartMuteApplication.SHORTEST_DISTANCE_TO_MUTE_LOCATION_ID, 0));
    }

    /**
     * Requires exactly one pending OneShotReceiverSet alarm and returns its repeat interval in
     * milliseconds.
     */
    private long trackingInterval() {
        List<ScheduledAlarm> tracking = TestDevice.alarmsFor(OneShotReceiverSet.class);
        assertEquals(1, tracking.size());
        return tracking.get(0).interval;
    }

    @Test
    public void theTrackingAlarmFollowsTheActivityTheDistanceAndTheMute() {
        officeAdded();
        // The distance the client kept at 3500 m past the edge is read back, so the expected
        // intervals derive from it.
        TestDevice.moveTo(northOfOfficeEdge(3500), OFFICE_LNG);
        TestDevice.runLocationClient(locationResults(TestDevice.startedServices()));
        long distance = LocationActivityClient.getLastKnownShortestDistanceToMuteLocation();
        detect(DetectedActivity.IN_VEHICLE);
        // Far away, the interval is the time to cover the distance at a speed per activity: 35 m/s
        // in a vehicle, 20 on a bicycle, 4 on foot. For example, 3500 m in a vehicle gives 3500 *
        // 1000 / 35 = 100000 ms.
        assertEquals(distance * 1000 / 35, trackingInterval());
        detect(DetectedActivity.ON_BICYCLE);
        assertEquals(distance * 1000 / 20, trackingInterval());
        detect(DetectedActivity.ON_FOOT);
        assertEquals(distance * 1000 / 4, trackingInterval());

        // 100 m past the edge the interval is a fixed value, not the 100 * 1000 / 4 = 25000 ms the
        // formula would give: 10000 ms on foot and 8000 ms in a vehicle.
        TestDevice.moveTo(northOfOfficeEdge(100), OFFICE_LNG);
        TestDevice.runLocationClient(locationResults(TestDevice.startedServices()));
        assertEquals(10000, trackingInterval());
        detect(DetectedActivity.IN_VEHICLE);
        assertEquals(8000, trackingInterval());

        // Inside the fence and muted, walking gets a 20000 ms tick, and STILL removes the tracking
        // alarm altogether.
        TestDevice.moveTo(OFFICE_LAT, OFFICE_LNG);
        TestDevice.runLocationClient(TestDevice.startedServices());
        detect(DetectedActivity.ON_FOOT);
        assertEquals(20000, trackingInterval());
        detect(DetectedActivity.STILL);
        assertTrue(TestDevice.alarmsFor(OneShotReceiverSet.class).isEmpty());
    }

    @Test
    public void theTrackingTickAsksPlayServicesForOneFix() {
        officeAdded();
        detect(DetectedActivity.IN_VEHICLE);
        // Firing the tracking alarm asks for a single fix: the first move afterwards yields one
        // location result, the second yields none.
        TestDevice.fire(TestDevice.alarmsFor(OneShotReceiverSet.class).get(0));
        TestDevice.idle();
        TestDevice.moveTo(northOfOfficeEdge(3000), OFFICE_LNG);
        assertEquals(1, locationResults(TestDevice.startedServices()).size());
        TestDevice.moveTo(northOfOfficeEdge(2000), OFFICE_LNG);
        assertEquals(0, locationResults(TestDevice.startedServices()).size());
    }

    @Test
    public void activityUpdatesAreAskedForOneActivePlaceOrAtBoot() {
        com.google.android.gms.common.api.GoogleApiClient client =
                new com.google.android.gms.common.api.GoogleApiClient.Builder(app).build();
        // With no place stored, even boot mode returns null. Maintenance mode returns a request
        // with one active place but null with two, while boot mode still returns one with two.
        assertNull(SmartMuteApplication.activityUpdatesRequest(app, app, client, SmartMuteApplication.START_ACTIVITY_RECOGNITION_BOOT_UP_MODE));
        new SmartMuteData(app, "Office", "", OFFICE_LAT, OFFICE_LNG, 150, 0, true).insertMuteLocation();
        assertTrue(SmartMuteApplication.activityUpdatesRequest(app, app, client, SmartMuteApplication.START_ACTIVITY_RECOGNITION_MAINTENANCE_MODE) != null);
        new SmartMuteData(app, "Cafe", "", CAFE_LAT, CAFE_LNG, 150, 0, true).insertMuteLocation();
        assertNull(SmartMuteApplication.activityUpdatesRequest(app, app, client, SmartMuteApplication.START_ACTIVITY_RECOGNITION_MAINTENANCE_MODE));
        assertTrue(SmartMuteApplication.activityUpdatesRequest(app, app, client, SmartMuteApplication.START_ACTIVITY_RECOGNITION_BOOT_UP_MODE) != null);
    }

    /**
     * Finds the list position of a named place from its cursor row, failing the test when the name
     * is absent.
     */
    private static int rowOf(ListView list, String name) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Cursor row = (Cursor) list.getAdapter().getItem(position);
            if (row.getString(row.getColumnIndex("name")).equals(name)) {
                return position;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Switching to the timer tab and back shows the location list afresh before the long click.
     * The action is the index of the dialog item to pick.
     */
    private void longClickAction(MainActivity main, String name, int action) {
        TestDevice.selectTab(main, MainActivity.TIMER_TAB);
        TestDevice.selectTab(main, MainActivity.LOCATION_TAB);
        ListView list = (ListView) main.findViewById(R.id.muteLocationsList);
        TestDevice.longClickRow(list, rowOf(list, name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        TestDevice.idle();
    }

    /**
     * Moves out, drops the intents started so far, then moves to the point. Returns true only if
     * that move starts a geofence transition, that is, if a fence is registered there.
     */
    private boolean fenceAt(double latitude, double longitude) {
        TestDevice.moveTo(41.0, -75.0);
        TestDevice.startedServices();
        TestDevice.moveTo(latitude, longitude);
        return !geofenceEvents(TestDevice.startedServices()).isEmpty();
    }

    @Test
    public void aPlaceIsTurnedOffAndOnAndDeletedWhileTheOtherKeepsItsFence() {
        MainActivity main = officeAdded();
        addPlace(main, "Cafe", CAFE_LAT, CAFE_LNG);
        TestDevice.idle();

        // The first status change turns Office off: status 0 in its row and no transition at its
        // centre. The second turns it on again.
        longClickAction(main, "Office", MainActivity.ACTION_CHOICE_MUTE_LOCATION_CHANGE_STATUS);
        assertEquals(app.getString(R.string.geoFenceSuspended), ShadowToast.getTextOfLatestToast());
        assertEquals(0, place("Office").getInt(place("Office").getColumnIndex("geofence_status")));
        assertFalse(fenceAt(OFFICE_LAT, OFFICE_LNG));

        longClickAction(main, "Office", MainActivity.ACTION_CHOICE_MUTE_LOCATION_CHANGE_STATUS);
        assertEquals(app.getString(R.string.geoFenceResumed), ShadowToast.getTextOfLatestToast());
        assertTrue(fenceAt(OFFICE_LAT, OFFICE_LNG));

        // Office is turned off again before deletion; the positive button of the confirm dialog
        // then deletes it. The cafe's fence must remain.
        longClickAction(main, "Office", MainActivity.ACTION_CHOICE_MUTE_LOCATION_CHANGE_STATUS);
        longClickAction(main, "Office", MainActivity.ACTION_CHOICE_DELETE_MUTE_LOCATION);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertEquals(app.getString(R.string.muteLocationDeletedMessage), ShadowToast.getTextOfLatestToast());
        assertNull(place("Office"));
        assertTrue(fenceAt(CAFE_LAT, CAFE_LNG));
    }

    @Test
    public void theBootRegistersTheFencesAgainAndHoldsTheBroadcastUntilPlayServicesAnswers() {
        officeAdded();
        // Moving onto the office and draining the intents before the boot means the transition
        // counted afterwards comes from the fence the boot registers again.
        TestDevice.moveTo(OFFICE_LAT, OFFICE_LNG);
        TestDevice.startedServices();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        app.sendBroadcast(boot);
        TestDevice.idle();

        assertEquals(1, geofenceEvents(TestDevice.startedServices()).size());
        // The boot receiver must have gone async, and its pending result must be finished once the
        // idle loop has run the Play services answer.
        android.content.BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(boot).get(0);
        assertTrue(shadowOf(receiver).wentAsync());
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
    }

    @Test
    public void aPlaceIsEditedFromTheList() {
        MainActivity main = officeAdded();
        TestDevice.selectTab(main, MainActivity.TIMER_TAB);
        TestDevice.selectTab(main, MainActivity.LOCATION_TAB);
        // Clicking a row opens the form on that place, prefilled with its name.
        TestDevice.clickRow((ListView) main.findViewById(R.id.muteLocationsList), 0);
        SmartMuteLocationAdd edit = TestDevice.next(main, SmartMuteLocationAdd.class);
        EditText name = (EditText) edit.findViewById(R.id.editTextLocationName);
        assertEquals("Office", name.getText().toString());
        name.setText("Head office");
        EditText address = (EditText) edit.findViewById(R.id.editTextLocationAddress);
        // An address the geocoder does not know is refused, and the Office row is kept.
        address.setText("Nowhere 0");
        TestDevice.click(edit, R.id.buttonSaveLocationAdd);
        assertEquals(app.getString(R.string.addressNotFoundMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(place("Office") != null);

        // With a known address the save replaces the row. The old name is gone, getIDArray(1)
        // lists one entry, the row carries the new address and point, and the fence moves from the
        // office to the cafe.
        address.setText("Cafe street 1");
        DeviceGeocoder.knows("Cafe street 1", CAFE_LAT, CAFE_LNG);
        TestDevice.click(edit, R.id.buttonSaveLocationAdd);
        TestDevice.idle();
        assertNull(place("Office"));
        assertEquals(1, app.smartMuteData.getIDArray(1).size());
        Cursor row = place("Head office");
        assertEquals("Cafe street 1", row.getString(row.getColumnIndex("address")));
        assertEquals(CAFE_LAT, row.getDouble(row.getColumnIndex("latitute")), 1e-9);
        assertTrue(fenceAt(CAFE_LAT, CAFE_LNG));
        assertFalse(fenceAt(OFFICE_LAT, OFFICE_LNG));
    }

    @Test
    public void theHistoryOfTheLocationTabOpensTheMapOfThePlaces() {
        MainActivity main = officeAdded();
        addPlace(main, "Cafe", CAFE_LAT, CAFE_LNG);
        TestDevice.idle();
        // Entering the office writes the single history row that the history list must show.
        TestDevice.moveTo(OFFICE_LAT, OFFICE_LNG);
        TestDevice.runLocationClient(TestDevice.startedServices());

        TestDevice.selectTab(main, MainActivity.LOCATION_TAB);
        assertTrue(TestDevice.menu(main).findItem(R.id.menuEventHistory).isVisible());
        shadowOf(main).clickMenuItem(R.id.menuEventHistory);
        SmartMuteEventActivity history = TestDevice.next(main, SmartMuteEventActivity.class);
        assertEquals(1, ((ListView) history.findViewById(R.id.eventHistoryList)).getAdapter().getCount());
        shadowOf(history).clickMenuItem(android.view.Menu.FIRST);
        SmartMuteLocationView map = TestDevice.next(history, SmartMuteLocationView.class);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map holds a marker for each stored place: two here.
        assertEquals(2, fragment.getMap().getMarkers().size());
    }

    /**
     * Year and month are fixed, and only day and hour vary. Days 1 and 8 are seven days apart, so
     * they share a weekday.
     */
    private static long at(int day, int hour) {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, day, hour, 0, 0);
        return time.getTimeInMillis();
    }

    @Test
    public void theLocationTraceListsItsDaysAndShowsTheChosenOne() {
        MainActivity main = officeAdded();
        SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.LOCATION_DEBUG_MODE, true);
        String zone = java.util.TimeZone.getDefault().getID();
        // Debug events fall on two days, one on day 1 and two on day 8, and the tracking point is
        // also on day 8, so the date dialog lists two days.
        new SmartMuteData(app, 0, "Tuesday one", "", at(1, 10), zone, 2, SmartMuteData.LOCATION_DEBUG_EVENT).insertMuteEvent();
        new SmartMuteData(app, 0, "Tuesday two", "", at(8, 10), zone, 2, SmartMuteData.LOCATION_DEBUG_EVENT).insertMuteEvent();
        new SmartMuteData(app, 0, "Tuesday two later", "", at(8, 12), zone, 2, SmartMuteData.LOCATION_DEBUG_EVENT).insertMuteEvent();
        new SmartMuteData(app, "Distance=10 (1)", "IN_VEHICLE", OFFICE_LAT, OFFICE_LNG, at(8, 11)).insertLocationTrackingEvent();
        TestDevice.selectTab(main, MainActivity.LOCATION_TAB);

        shadowOf(main).clickMenuItem(R.id.menuViewTrace);
        AlertDialog dates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dates.getListView().getAdapter().getCount());
        // Choosing the second listed day shows one row in the trace. Confirming the dialog
        // untouched later shows two.
        shadowOf(dates).clickOnItem(1);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        SmartMuteEventActivity trace = TestDevice.next(main, SmartMuteEventActivity.class);
        assertEquals(1, ((ListView) trace.findViewById(R.id.eventHistoryList)).getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.menuViewTrace);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        trace = TestDevice.next(main, SmartMuteEventActivity.class);
        assertEquals(2, ((ListView) trace.findViewById(R.id.eventHistoryList)).getAdapter().getCount());

        // The trace map has two markers, with the camera centred on the office latitude. The
        // radius view fetched from the first marker's window reads empty after the second marker's
        // window is built, so both calls fill the same view.
        shadowOf(trace).clickMenuItem(android.view.Menu.FIRST);
        SmartMuteLocationView map = TestDevice.next(trace, SmartMuteLocationView.class);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        List<Marker> markers = fragment.getMap().getMarkers();
        assertEquals(2, markers.size());
        assertEquals(OFFICE_LAT, fragment.getMap().getCameraPosition().target.latitude, 1e-9);
        SmartMuteLocationView.MuteLocationInfoWindowAdapter infoWindow = map.new MuteLocationInfoWindowAdapter();
        TextView radius = (TextView) infoWindow.getInfoWindow(markers.get(0)).findViewById(R.id.locationInfoGeoFenceRadius);
        assertEquals("Radius = 150 meters", radius.getText().toString());
        infoWindow.getInfoWindow(markers.get(1));
        assertEquals("", radius.getText().toString());
    }
}
