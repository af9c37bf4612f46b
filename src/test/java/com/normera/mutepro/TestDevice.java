package com.normera.mutepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The device and the user as the tests drive the app: the start, clicks, alarms and services. */
final class TestDevice {

    /**
     * This class holds only static helpers and has no instances.
     */
    private TestDevice() {
    }

    static SmartMuteApplication app() {
        return (SmartMuteApplication) RuntimeEnvironment.getApplication();
    }

    /** Grants the manifest's permissions, as an install does. */
    static void install() {
        shadowOf((Application) app()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_CALENDAR");
    }

    /** Starts the app after its first start: the help tour and the donate dialog were dealt with. */
    static MainActivity startMain() {
        install();
        // Both flags must be stored before setup, because the app reads them as it starts.
        SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.HELP_SCREEN_TOUR, true);
        SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.RATE_APP_DIALOG_DO_NOT_SHOW, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        // Posted UI work and broadcasts run only when the main looper is idled. Checks that follow
        // an action need it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void selectTab(MainActivity activity, int tab) {
        ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(tab).performClick();
        idle();
    }

    /** The options menu as the toolbar shows it. */
    static android.view.Menu menu(MainActivity activity) {
        idle();
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void clickRow(ListView list, int position) {
        // Measures and lays out the list, 480 by 2000, so it has a size before a row is built and
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View row = list.getAdapter().getView(position, null, list);
        // The adapter's item id goes with the click, as a real tap sends it.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    static void longClickRow(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // The listener gets a null view and the position as the id. It must not depend on either.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** Builds and starts the activity that the given one asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // This takes the started intent off the queue, so a second call sees the next one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + " to start, got " + intent);
        }
        // The same intent is used, so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarms whose intent goes to the given receiver. */
    static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped. Every other alarm must name an explicit
            // component.
            if (alarm.operation != null
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Cancels every scheduled alarm, as a reboot does. */
    static void clearAlarms() {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Iterates the shadow's list of alarms and cancels each one through the real manager.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
    }

    static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The system delivers the alarm to its receiver. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        idle();
    }

    /** The device gets a new fix from its GPS. */
    static void moveTo(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix has an accuracy of 5 m and is stamped now, so it counts as a fresh, precise fix.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** The intents that Play services sent to the app's services since the last call. */
    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        // Each call takes one intent off the queue, so the loop empties it. Later calls return
        // only newer starts.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    /** The system runs LocationActivityClient with each intent sent to it. */
    static void runLocationClient(List<Intent> intents) {
        for (Intent intent : intents) {
            // Intents for other services are ignored.
            if (intent.getComponent().getClassName().equals(LocationActivityClient.class.getName())) {
                // The handler runs on this thread, so its effects are in place when this method
                // returns.
                Robolectric.buildService(LocationActivityClient.class, intent).create().get().onHandleIntent(intent);
            }
        }
        idle();
    }

    /** The number of timed mute events stored. */
    static int eventCount() {
        android.database.Cursor rows = app().smartMuteData.query();
        int count = rows.getCount();
        // Closes the cursor, so repeated counts leave none open.
        rows.close();
        return count;
    }

    /** The given hour, in the given zone, on the day so many days from today. */
    static java.util.Calendar daysFromNow(java.util.TimeZone zone, int days, int hour) {
        java.util.Calendar time = java.util.Calendar.getInstance(zone);
        // The day is moved before the hour is set. For example, days 1 and hour 9 give tomorrow
        // 09:00:00.000 in the zone.
        time.add(java.util.Calendar.DATE, days);
        time.set(java.util.Calendar.HOUR_OF_DAY, hour);
        time.set(java.util.Calendar.MINUTE, 0);
        time.set(java.util.Calendar.SECOND, 0);
        time.set(java.util.Calendar.MILLISECOND, 0);
        return time;
    }

    static int ringerMode() {
        return ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    static void setRingerMode(int mode) {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
    }
}
