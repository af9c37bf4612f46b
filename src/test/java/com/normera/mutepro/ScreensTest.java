/*
 * Robolectric tests drive the help tour, event history, settings, about and donate screens, then
 * check views, stored flags, started intents, ringer mode, alarms and notifications. Most tests
 * begin with TestDevice.startMain, which grants permissions and sets the tour and donate flags so
 * the main screen opens without either. The tour and donate tests set those flags themselves, so
 * the screen they cover appears. A screen is reached by clicking a menu item or button and then
 * calling TestDevice.next, which builds the activity from the intent the click recorded, so the
 * click must come first. Settings change through helpers that ask the preference's listener before
 * writing, as a user's pick would.
 */
package com.normera.mutepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The help tour of job 1 and jobs 11, 12 and 13: history, settings, about, rate, upgrade, donate. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Every string, resource and system service the assertions read comes from this application
     * object.
     */
    private final SmartMuteApplication app = TestDevice.app();

    /** The tour's options menu as its action bar shows it. */
    private static Menu menuOf(HelpScreenSlideActivity tour) {
        // Idling first lets posted menu updates run so titles are current. The tour's menu sits on
        // the appcompat action bar, not on the R.id.toolbar that TestDevice.menu reads for
        // MainActivity.
        TestDevice.idle();
        return ((android.support.v7.widget.Toolbar) tour.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * DeviceActivity is added as a shadow for this test alone.
     */
    @Test
    @Config(shadows = DeviceActivity.class)
    public void theHelpTourStepsThroughItsFivePagesAndFinishesBackToTheApp() {
        TestDevice.install();
        // Only the donate flag is set, so the tour flag is still unset and MainActivity launches
        // the tour, which next then expects.
        SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.RATE_APP_DIALOG_DO_NOT_SHOW, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HelpScreenSlideActivity tour = TestDevice.next(main, HelpScreenSlideActivity.class);
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The pager must lay out before its first child exists to read.
        TestDevice.idle();
        String[] pages = app.getResources().getStringArray(R.array.helpTourPages);
        assertEquals(pages[0], ((TextView) pager.getChildAt(0)).getText().toString());
        // On page 0 the previous item offers to skip the tour instead of going back.
        assertEquals(app.getString(R.string.skipProductTour), menuOf(tour).findItem(R.id.action_previous).getTitle().toString());

        // Each next click moves one page, 1 to 4, and the previous item changes to a real back
        // action. After the loop the pager is on the last of its five pages.
        for (int page = 1; page < 5; page++) {
            shadowOf(tour).clickMenuItem(R.id.action_next);
            TestDevice.idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(app.getString(R.string.action_previous), menuOf(tour).findItem(R.id.action_previous).getTitle().toString());
        }
        assertEquals(app.getString(R.string.action_finish), menuOf(tour).findItem(R.id.action_next).getTitle().toString());
        // On the last page the next item finishes the tour.
        shadowOf(tour).clickMenuItem(R.id.action_next);
        assertTrue(tour.isFinishing());

        // A tour built without an intent starts on page 0, where the previous item is skip, so one
        // click ends it.
        tour = Robolectric.buildActivity(HelpScreenSlideActivity.class).setup().get();
        shadowOf(tour).clickMenuItem(R.id.action_previous);
        assertTrue(tour.isFinishing());
    }

    @Test
    public void eventHistoryIsOfferedOffTheTimerTabAndListsTheTimedEvents() {
        MainActivity main = TestDevice.startMain();
        // On the starting tab the history item is hidden. It only shows once the calendar tab is
        // selected.
        assertFalse(TestDevice.menu(main).findItem(R.id.menuEventHistory).isVisible());
        Calendar start = Calendar.getInstance();
        // The event goes straight into the data layer, not through the add screen, so it has a
        // fixed name and a UTC zone.
        new SmartMuteData(app, 7, "Meeting", "Room 4", start.getTimeInMillis(), "UTC", 0, SmartMuteData.TIME_EVENT).insertMuteEvent();

        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        assertTrue(TestDevice.menu(main).findItem(R.id.menuEventHistory).isVisible());
        assertFalse(TestDevice.menu(main).findItem(R.id.menuViewTrace).isVisible());
        shadowOf(main).clickMenuItem(R.id.menuEventHistory);
        SmartMuteEventActivity history = TestDevice.next(main, SmartMuteEventActivity.class);
        ListView list = (ListView) history.findViewById(R.id.eventHistoryList);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Meeting", ((TextView) row.findViewById(R.id.textEventName)).getText().toString());
        // The formatter is a shared static, so setting it to UTC here also changes it for any
        // later use in the same run. It must match the event's UTC zone, or the expected and shown
        // times would differ by the offset.
        SmartMuteApplication.mSdfDateTimeFULL.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        assertEquals(SmartMuteApplication.mSdfDateTimeFULL.format(start.getTime()),
                ((TextView) row.findViewById(R.id.textEventDateTime)).getText().toString());
        Menu menu = new RoboMenu(history);
        history.onCreateOptionsMenu(menu);
        // The history screen adds no menu item with id Menu.FIRST.
        assertNull(menu.findItem(Menu.FIRST));
    }

    /** The change listener's answer, as the preference asks it when the user picks a value. */
    private static boolean accepts(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // With no listener there is nothing to veto, so every value is accepted.
        return listener == null || listener.onPreferenceChange(preference, value);
    }

    private static void choose(ListPreference preference, int index) {
        // The stored value comes from entry values, not from the display entries. An index past
        // the end throws.
        String value = preference.getEntryValues()[index].toString();
        // If the listener refuses, the old value stays, as on a device.
        if (accepts(preference, value)) {
            preference.setValue(value);
        }
    }

    private static void tick(CheckBoxPreference preference, boolean checked) {
        if (accepts(preference, checked)) {
            preference.setChecked(checked);
        }
    }

    @SuppressWarnings("deprecation")
    private static Preference setting(SmartMutePreference settings, int key) {
        return settings.findPreference(settings.getString(key));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void eachSettingIsStoredAndReadBackByTheJobThatUsesIt() {
        // The platform calendar provider is registered so the calendar URIs used at the end of
        // this test resolve.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        MainActivity main = TestDevice.startMain();
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        SmartMutePreference settings = TestDevice.next(main, SmartMutePreference.class);
        assertNull(setting(settings, R.string.preference_calendarSyncMode_key));

        // Each choice below is checked later by the job that reads it: sort by name orders the
        // event and place lists, the radius sets the add screen's spinner, two display years let a
        // 500-day event through, and unchecking notifications stops any being posted.
        choose((ListPreference) setting(settings, R.string.preference_muteMode_key), 0);
        choose((ListPreference) setting(settings, R.string.preference_sort_order_key), SmartMuteApplication.SORT_BY_NAME);
        choose((ListPreference) setting(settings, R.string.preference_location_sort_order_key), SmartMuteApplication.SORT_BY_LOCATION_NAME);
        choose((ListPreference) setting(settings, R.string.preferenceDefaultRadiusKey), 4);
        choose((ListPreference) setting(settings, R.string.preference_displayEventsInYears_key), SmartMuteApplication.DISPLAY_EVENTS_IN_YEAR_2);
        tick((CheckBoxPreference) setting(settings, R.string.preference_notification_key), false);
        // Settings must close before the main screen is driven again.
        settings.finish();

        TestDevice.click(main, R.id.buttonMuteNow);
        assertEquals(AudioManager.RINGER_MODE_SILENT, TestDevice.ringerMode());
        // The second click turns mute-now off again, so the timed part starts from the normal
        // ringer.
        TestDevice.click(main, R.id.buttonMuteNow);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        Calendar end = (Calendar) start.clone();
        // The event runs tomorrow for one hour.
        end.add(Calendar.HOUR_OF_DAY, 1);
        String zone = start.getTimeZone().getID();
        app.createMuteEvent(null, "Zumba", "", start, end, zone, 0, null, null, null, 1, 1, 0);
        // Clones give the second event its own Calendar objects with the same times.
        app.createMuteEvent(null, "Aerobics", "", (Calendar) start.clone(), (Calendar) end.clone(), zone, 0, null, null, null, 1, 1, 0);
        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        ListView events = (ListView) main.findViewById(R.id.statusList);
        // Zumba was created first, yet Aerobics is row 0, so the order comes from the name sort,
        // not from insertion.
        assertEquals("Aerobics", ((Cursor) events.getAdapter().getItem(0)).getString(((Cursor) events.getAdapter().getItem(0)).getColumnIndex("event_name")));

        TestDevice.selectTab(main, MainActivity.LOCATION_TAB);
        TestDevice.click(main, R.id.fab);
        SmartMuteLocationAdd add = TestDevice.next(main, SmartMuteLocationAdd.class);
        assertEquals(4, ((Spinner) add.findViewById(R.id.spinnerRadiusLocationAdd)).getSelectedItemPosition());

        new SmartMuteData(app, "Zoo", "", 40.0, -75.0, 150, 0, false).insertMuteLocation();
        new SmartMuteData(app, "Bank", "", 40.1, -75.0, 150, 0, false).insertMuteLocation();
        TestDevice.selectTab(main, MainActivity.TIMER_TAB);
        // Leaving the tab and coming back makes the list show the rows inserted directly above.
        TestDevice.selectTab(main, MainActivity.LOCATION_TAB);
        ListView places = (ListView) main.findViewById(R.id.muteLocationsList);
        // Bank at row 0 ahead of Zoo confirms sort by location name.
        assertEquals("Bank", ((Cursor) places.getAdapter().getItem(0)).getString(((Cursor) places.getAdapter().getItem(0)).getColumnIndex("name")));

        // get(0) needs at least one start alarm, which the two events above supply.
        TestDevice.fire(TestDevice.alarmsFor(OneShotReceiverSet.class).get(0));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, TestDevice.ringerMode());
        // No notification was posted, because the notification setting was unticked.
        assertEquals(0, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());


        android.content.ContentValues calendar = new android.content.ContentValues();
        calendar.put("calendar_displayName", "Work");
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
        android.content.ContentValues event = new android.content.ContentValues();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 500);
        event.put("calendar_id", 1);
        event.put("title", "Conference");
        event.put("eventTimezone", zone);
        event.put("dtstart", later.getTimeInMillis());
        // The calendar event lasts 3,600,000 ms, one hour.
        event.put("dtend", later.getTimeInMillis() + 3600000L);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        List<HashMap<String, Object>> calendars = SmartMuteApplication.getCalendarProviders(app, SmartMuteApplication.GET_CALENDAR_EVENTS);
        // 500 days is less than two years, about 730 days, so under the two-year setting the query
        // returns the one event.
        assertEquals(1, ((Cursor) calendars.get(0).get(SmartMuteApplication.CALENDAR_EVENTS_CURSOR)).getCount());
    }

    @Test
    public void aboutShowsTheVersionAndRateAndUpgradeOpenTheStore() {
        MainActivity main = TestDevice.startMain();
        shadowOf(main).clickMenuItem(R.id.action_about);
        SmartMuteAboutActivity about = TestDevice.next(main, SmartMuteAboutActivity.class);
        // The version line is compared as exact text.
        assertEquals("Version 1.0 (8)", ((TextView) about.findViewById(R.id.textAboutVersion)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_rateThisApp);
        // Rate starts an activity whose data is the store page URI.
        assertEquals(Uri.parse(SmartMuteApplication.APP_URI), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(TestDevice.menu(main).findItem(R.id.action_upgrade).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_upgrade);
        // Upgrade opens the premium license URI instead.
        assertEquals(Uri.parse(SmartMuteApplication.PREMIUM_LICENSE_URI), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void theDonateDialogOpensTheStoreAndItsBoxStopsItComingBack() {
        TestDevice.install();
        SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.HELP_SCREEN_TOUR, true);
        // The tour flag is set and the donate flag is not, but the install date is left unset, so
        // the first launch shows no dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An install date of 1 ms after the epoch lies far in the past, and the next launch shows
        // the donate dialog.
        SmartMuteApplication.putLongToPersistentStore(SmartMuteApplication.INSTALL_DATE, 1L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog donate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.donate_this_app_title), shadowOf(donate).getTitle().toString());
        donate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertEquals(Uri.parse(SmartMuteApplication.PREMIUM_LICENSE_URI), shadowOf(main).getNextStartedActivity().getData());
        // Accepting opens the store but leaves the do-not-show flag false, so the dialog can come
        // back.
        assertFalse(SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.RATE_APP_DIALOG_DO_NOT_SHOW, false));

        // A launch count of 3 brings the dialog back. Ticking its box and pressing the negative
        // button stores do-not-show as true.
        SmartMuteApplication.putIntToPersistentStore(SmartMuteApplication.NUMBER_OF_LAUNCH, 3);
        Robolectric.buildActivity(MainActivity.class).setup();
        donate = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) donate.findViewById(R.id.checkbox)).setChecked(true);
        donate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idle();
        assertTrue(SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.RATE_APP_DIALOG_DO_NOT_SHOW, false));

        // Resetting clears the last recorded dialog, so the null check sees only what the next
        // launch shows: nothing, even at launch count 3.
        ShadowAlertDialog.reset();
        SmartMuteApplication.putIntToPersistentStore(SmartMuteApplication.NUMBER_OF_LAUNCH, 3);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
