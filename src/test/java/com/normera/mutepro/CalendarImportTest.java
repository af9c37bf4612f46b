/*
 * Registers a calendar content provider, inserts calendars and events through the content
 * resolver, and then drives the calendar tab's import dialog the way a user would. The tests check
 * the stored rows, repeat modes and alarms, duplicate and limit toasts, the empty-calendar toast,
 * the per-instance rules of processImportEvent, the sync switch without the premium licence, and
 * the stored-calendar view in debug mode. Async tasks run inline, and TestDevice.idle() flushes
 * queued work after each click.
 */
package com.normera.mutepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import com.android.providers.calendar.CalendarProvider;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and the stored-calendar view of job 15: the device calendar and the sync switch. */
@RunWith(RobolectricTestRunner.class)
public class CalendarImportTest {

    /**
     * Both URIs are served by the provider registered in deviceWithACalendar.
     */
    private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    /**
     * Shared application instance that all the tests read and write.
     */
    private final SmartMuteApplication app = TestDevice.app();

    @Before
    public void deviceWithACalendar() {
        // Registering under the provider's authority routes the resolver's calendar URIs to it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        // Async tasks then run on the calling thread, so their results exist once the click
        // returns and the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", name);
        // The inserted row's id is the last path segment of the returned URI.
        return Long.parseLong(app.getContentResolver().insert(CALENDARS, values).getLastPathSegment());
    }

    /**
     * Every event lasts one hour (3600000 ms); a null rrule makes it a one-time event.
     */
    private void event(long calendarId, String title, Calendar start, String rrule, int allDay, int availability) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("description", title + " notes");
        values.put("eventTimezone", start.getTimeZone().getID());
        values.put("dtstart", start.getTimeInMillis());
        values.put("dtend", start.getTimeInMillis() + 3600000L);
        values.put("allDay", allDay);
        values.put("rrule", rrule);
        values.put("availability", availability);
        app.getContentResolver().insert(EVENTS, values);
    }

    /** Two calendars: Work with a one-time, a repeating and an all-day event; Home is turned off. */
    private void twoCalendars() {
        long work = calendar("Work");
        long home = calendar("Home");
        // Dentist is a one-time event a day ahead with availability 0.
        event(work, "Dentist", TestDevice.daysFromNow(java.util.TimeZone.getDefault(), 1, 10), null, 0, 0);
        // Standup began three days ago and repeats daily until 31 December of the year 30 days
        // ahead, with availability 1.
        event(work, "Standup", TestDevice.daysFromNow(java.util.TimeZone.getDefault(), -3, 9), "FREQ=DAILY;UNTIL=" + (TestDevice.daysFromNow(java.util.TimeZone.getDefault(), 30, 0).get(Calendar.YEAR)) + "1231T000000Z", 0, 1);
        // Holiday has allDay 1, so it is dropped unless all-day import is turned on.
        event(work, "Holiday", TestDevice.daysFromNow(java.util.TimeZone.getDefault(), 2, 0), null, 1, 1);
        event(home, "Gym", TestDevice.daysFromNow(java.util.TimeZone.getDefault(), 1, 18), null, 0, 0);
        // Calendars are switched off by a preference keyed by their id, so Home and its Gym event
        // are never offered.
        app.preference.edit().putBoolean(Long.toString(home), false).commit();
    }

    /**
     * Selects the calendar tab, taps the FAB, picks the import choice and confirms; the latest
     * dialog afterwards is the event selection list.
     */
    private AlertDialog openImport(MainActivity main) {
        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        TestDevice.click(main, R.id.fab);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(SmartMuteApplication.SUREMUTE_CHOICE_IMPORT_SELECTION);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Imports only the first offered event.
     */
    private void importFirstEvent(MainActivity main) {
        AlertDialog selection = openImport(main);
        check(selection, 0);
        selection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
    }

    /**
     * Clicks the row view built by the adapter, as tapping the row would.
     */
    private static void check(AlertDialog selection, int row) {
        ListView list = selection.getListView();
        list.getAdapter().getView(row, null, list).performClick();
    }

    @Test
    public void theChosenCalendarEventsAreImportedAndScheduled() {
        twoCalendars();
        MainActivity main = TestDevice.startMain();
        AlertDialog selection = openImport(main);
        // Only Dentist and Standup are offered: Holiday is all-day and Home is switched off.
        assertEquals(2, selection.getListView().getAdapter().getCount());
        check(selection, 0);
        check(selection, 1);
        selection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();

        Cursor rows = app.smartMuteData.query();
        assertEquals(2, rows.getCount());
        HashMap<String, Integer> repeatModes = new HashMap<String, Integer>();
        while (rows.moveToNext()) {
            repeatModes.put(rows.getString(rows.getColumnIndex("event_name")), rows.getInt(rows.getColumnIndex("repeat_mode")));
            // reserve_1 is 0 on every imported row.
            assertEquals(0, rows.getInt(rows.getColumnIndex("reserve_1")));
        }
        rows.close();
        assertEquals(Integer.valueOf(SmartMuteApplication.ONE_TIME_EVENT), repeatModes.get("Dentist"));
        assertEquals(Integer.valueOf(SmartMuteApplication.DAILY), repeatModes.get("Standup"));
        // Each imported event gets one alarm aimed at OneShotReceiverSet.
        assertEquals(2, TestDevice.alarmsFor(OneShotReceiverSet.class).size());
    }

    @Test
    public void aSecondImportOfTheSameEventIsRefusedAndTheFreeLimitWarns() {
        twoCalendars();
        MainActivity main = TestDevice.startMain();
        importFirstEvent(main);
        assertEquals(1, TestDevice.eventCount());

        // The same first event again is refused with a toast, and the count stays at 1.
        importFirstEvent(main);
        assertEquals(app.getString(R.string.duplicatedEvents), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestDevice.eventCount());

        AlertDialog selection = openImport(main);
        check(selection, 0);
        check(selection, 1);
        // With one event already stored, checking both rows gives the free limit toast.
        assertEquals(app.getString(R.string.maxSelectionMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noEventsGivesItsToast() {
        // A calendar with no events gives only the toast.
        calendar("Empty");
        openImport(TestDevice.startMain());
        assertEquals(app.getString(R.string.noCalendarEvents), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importRulesDropDuplicatesAndAllDayEventsAndReadTheRepeatRule() {
        twoCalendars();
        List<HashMap<String, Object>> calendars = SmartMuteApplication.getCalendarProviders(app, SmartMuteApplication.GET_CALENDAR_EVENTS);
        // Only the enabled Work calendar is returned.
        assertEquals(1, calendars.size());
        Cursor instances = (Cursor) calendars.get(0).get(SmartMuteApplication.CALENDAR_EVENTS_CURSOR);
        // The lookup cache is filled before each pass over the instances.
        app.initializeLookUpStringsInCache(SmartMuteApplication.SUREMUTE_CHOICE_IMPORT_SELECTION);
        HashMap<String, HashMap<String, Object>> imported = new HashMap<String, HashMap<String, Object>>();
        int dropped = 0;
        while (instances.moveToNext()) {
            HashMap<String, Object> event = app.processImportEvent("Work", instances, SmartMuteApplication.SUREMUTE_CHOICE_IMPORT_SELECTION);
            if (event == null) {
                dropped++;
            } else {
                imported.put((String) event.get(SmartMuteApplication.CALENDAR_EVENT_TITLE_COLUMN_KEY), event);
            }
        }
        assertEquals(2, imported.size());
        // The asserts need Holiday and extra Standup instances to be dropped, leaving one entry
        // per title.
        assertTrue(dropped > 1);
        HashMap<String, Object> standup = imported.get("Standup");
        assertEquals(SmartMuteApplication.DAILY, standup.get(SmartMuteApplication.CALENDAR_EVENT_REPEAT_MODE));
        assertEquals(SmartMuteApplication.AVAILABILITY_FREE, standup.get(SmartMuteApplication.CALENDAR_EVENT_AVAILABILITY_STATUS));
        Calendar until = (Calendar) standup.get(SmartMuteApplication.CALENDAR_EVENT_REPEAT_UNTIL);
        assertEquals(Calendar.DECEMBER, until.get(Calendar.MONTH));
        // The UNTIL date is read back in December, with hour 23.
        assertEquals(23, until.get(Calendar.HOUR_OF_DAY));
        assertEquals(SmartMuteApplication.AVAILABILITY_BUSY, imported.get("Dentist").get(SmartMuteApplication.CALENDAR_EVENT_AVAILABILITY_STATUS));

        // With all-day import on, the second pass also takes Holiday: 2 + 1 = 3.
        app.preference.edit().putBoolean(app.getString(R.string.preference_allDayEventImport_key), true).commit();
        // Rewinds to before the first row so moveToNext starts the pass again.
        instances.moveToPosition(-1);
        app.initializeLookUpStringsInCache(SmartMuteApplication.SUREMUTE_CHOICE_IMPORT_SELECTION);
        int taken = 0;
        while (instances.moveToNext()) {
            if (app.processImportEvent("Work", instances, SmartMuteApplication.SUREMUTE_CHOICE_IMPORT_SELECTION) != null) {
                taken++;
            }
        }
        assertEquals(3, taken);
    }

    @Test
    public void withoutThePremiumLicenceTheSyncSwitchGoesBackOffAndChangesNothing() {
        twoCalendars();
        MainActivity main = TestDevice.startMain();
        importFirstEvent(main);
        // Clears services started by the import, so later checks see only new starts.
        shadowOf(app).clearStartedServices();

        SwitchCompat sync = (SwitchCompat) main.findViewById(R.id.syncCaldendar);
        // Without the licence the switch flips back off after the click.
        sync.performClick();
        TestDevice.idle();
        assertFalse(sync.isChecked());
        assertEquals(app.getString(R.string.premiumFeature), ShadowToast.getTextOfLatestToast());
        // Passing true as the default means a false result can only come from a stored false.
        assertFalse(SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.SYNC_CALENDAR_MODE, true));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, TestDevice.eventCount());

        // A calendar change broadcast starts no service while sync is off.
        app.sendBroadcast(new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar")));
        TestDevice.idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theStoredCalendarViewOpensFromTheMenuInDebugMode() {
        // Debug mode is stored before start so the menu item is visible.
        SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.LOCATION_DEBUG_MODE, true);
        MainActivity main = TestDevice.startMain();
        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        assertTrue(TestDevice.menu(main).findItem(R.id.menuViewCalendar).isVisible());
        shadowOf(main).clickMenuItem(R.id.menuViewCalendar);
        ViewCalendarEventsActivity view = TestDevice.next(main, ViewCalendarEventsActivity.class);
        // The view reports zero stored rows in a toast, and its list is empty.
        assertEquals("Total number of rows = 0", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) view.findViewById(R.id.calendarEventsList)).getAdapter().getCount());
    }
}
