/*
 * Robolectric tests cover timed muting: mute-now, adding and checking events by hand, repeating
 * and one-time events across their start and restore alarms, editing, toggling and deleting from
 * the list and the edit screen, and the boot. Alarms are found with TestDevice.alarmsFor and
 * delivered with TestDevice.fire, which idles the main looper so the receivers run before the
 * asserts. Results are read from the ringer mode, the stored event count, the latest toast and the
 * notification count. openAddScreen chains a tab select, the add button, the dialog's positive
 * button and TestDevice.next, so each add screen must be opened and finished before the next is
 * opened.
 */
package com.normera.mutepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4, 5 and 14: mute now, timed mute events and the boot. */
@RunWith(RobolectricTestRunner.class)
public class TimedMuteTest {

    /**
     * The application whose store, services and strings every assertion reads.
     */
    private final SmartMuteApplication app = TestDevice.app();

    /** The add button's choice dialog, "add by hand", and the add screen with its name typed. */
    private SmartMuteAddActivity openAddScreen(MainActivity main, String name) {
        // The add button's dialog only appears on the calendar tab.
        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        TestDevice.click(main, R.id.fab);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        SmartMuteAddActivity add = TestDevice.next(main, SmartMuteAddActivity.class);
        ((EditText) add.findViewById(R.id.editTextEventNameAddActivity)).setText(name);
        // Only the name is typed. The other fields keep their defaults, which another test shows
        // start at the next whole hour and last one hour.
        return add;
    }

    private static void pickDate(SmartMuteAddActivity add, int button, Calendar date) {
        TestDevice.click(add, button);
        // The clicked button must open a DatePickerDialog, or the cast fails.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, like DatePickerDialog's, so they pass through unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly so the choice reaches the activity within this call. A
        // spinner with no listener would throw here.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void muteNowMutesForTheChosenTimeAndTheAlarmOrTheButtonRestores() {
        MainActivity main = TestDevice.startMain();
        // Row 3 is the duration that the delay check below pins to one hour.
        TestDevice.clickRow((ListView) main.findViewById(R.id.muteNowListView), 3);
        // The time is taken before the click, so the delay can only come out slightly over 60
        // minutes. For example, a trigger at before + 3,600,500 ms gives 3,600,500, inside the
        // window of 60 to 61 minutes.
        long before = System.currentTimeMillis();
        TestDevice.click(main, R.id.buttonMuteNow);

        assertEquals(AudioManager.RINGER_MODE_VIBRATE, TestDevice.ringerMode());
        List<ScheduledAlarm> restore = TestDevice.alarmsFor(OneShotReceiverRestore.class);
        assertEquals(1, restore.size());
        long delay = restore.get(0).triggerAtTime - before;
        assertTrue(delay >= 60 * 60000L && delay < 61 * 60000L);
        assertTrue(TestDevice.intentOf(restore.get(0)).hasExtra(SmartMuteApplication.INTENT_EXTRA_MUTE_NOW));

        TestDevice.fire(restore.get(0));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, TestDevice.ringerMode());
        // The default given is true, so a false result proves the flag was written as false and is
        // not just missing.
        assertFalse(SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.TIME_MUTE_EVENT_ACTIVE, true));

        TestDevice.click(main, R.id.buttonMuteNow);
        // A second click cancels mute-now: the ringer is back to normal, no restore alarm is left,
        // and a toast reports it.
        TestDevice.click(main, R.id.buttonMuteNow);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, TestDevice.ringerMode());
        assertTrue(TestDevice.alarmsFor(OneShotReceiverRestore.class).isEmpty());
        assertEquals(app.getString(R.string.muteNowCancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEventAddedByHandIsStoredAndItsStartAlarmSet() {
        MainActivity main = TestDevice.startMain();
        SmartMuteAddActivity add = openAddScreen(main, "Meeting");
        TestDevice.click(add, R.id.buttonAddActivity);

        assertTrue(add.isFinishing());
        assertEquals(1, TestDevice.eventCount());
        List<ScheduledAlarm> start = TestDevice.alarmsFor(OneShotReceiverSet.class);
        assertEquals(1, start.size());
        Calendar nextHour = Calendar.getInstance();
        nextHour.add(Calendar.HOUR_OF_DAY, 1);
        nextHour.set(Calendar.MINUTE, 0);
        nextHour.set(Calendar.SECOND, 0);
        nextHour.set(Calendar.MILLISECOND, 0);
        // Seconds are compared to drop stray milliseconds. At 14:37:12.345 the expected start is
        // 15:00:00.000.
        assertEquals(nextHour.getTimeInMillis() / 1000, start.get(0).triggerAtTime / 1000);
    }

    @Test
    public void theAddScreenRefusesAPastStartAnEndBeforeTheStartAndAThirdEvent() {
        MainActivity main = TestDevice.startMain();
        SmartMuteAddActivity add = openAddScreen(main, "Past");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        pickDate(add, R.id.buttonAddActivityEndDate, yesterday);
        // An end date in the past is refused as soon as it is picked.
        assertEquals(app.getString(R.string.invalidToDateMessage), ShadowToast.getTextOfLatestToast());
        pickDate(add, R.id.buttonAddActivityStartDate, yesterday);
        // A past start is accepted when picked but refused on save.
        TestDevice.click(add, R.id.buttonAddActivity);
        assertEquals(app.getString(R.string.invalidDateEnterMessage), ShadowToast.getTextOfLatestToast());
        choose((Spinner) add.findViewById(R.id.spinnerRepeatAddActivity), SmartMuteApplication.DAILY);
        // Choosing daily repeat is followed by picking an until date, and a date in the past is
        // refused.
        pickDate(add, R.id.textViewRepeatUntilAddActivity, yesterday);
        assertEquals(app.getString(R.string.invalidUntilDateEnterMessage), ShadowToast.getTextOfLatestToast());
        // None of the refusals stored a row.
        assertEquals(0, TestDevice.eventCount());

        TestDevice.click(openAddScreen(main, "One"), R.id.buttonAddActivity);
        TestDevice.click(openAddScreen(main, "Two"), R.id.buttonAddActivity);
        TestDevice.click(main, R.id.fab);
        // With two events stored, the add button refuses a third with a toast, so the count stays
        // 2.
        assertEquals(app.getString(R.string.maxRowsMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(2, TestDevice.eventCount());
    }

    @Test
    public void aDailyModeGivenForAnEventLongerThanADayIsRefusedAndTheEventAddedOnce() {
        TestDevice.startMain();
        // The event starts tomorrow at 09:00 local time and ends 2 × 86,400,000 ms later, which is
        // 48 hours, too long to repeat daily.
        Calendar start = TestDevice.daysFromNow(java.util.TimeZone.getDefault(), 1, 9);
        SmartMuteAddActivity add = Robolectric.buildActivity(SmartMuteAddActivity.class, new Intent(app, SmartMuteAddActivity.class)
                .putExtra(SmartMuteApplication.INTENT_EXTRA_CALENDAR_TITLE, "Conference")
                .putExtra(SmartMuteApplication.INTENT_EXTRA_CALENDAR_START_TIME, start.getTimeInMillis())
                .putExtra(SmartMuteApplication.INTENT_EXTRA_CALENDAR_END_TIME, start.getTimeInMillis() + 2 * 86400000L)
                .putExtra(SmartMuteApplication.INTENT_EXTRA_CALENDAR_EVENT_REPEAT_MODE, SmartMuteApplication.DAILY)).setup().get();
        TestDevice.idle();
        // The duration toast appears while the screen opens, before any save.
        assertEquals(app.getString(R.string.invalidaEventDuration), ShadowToast.getTextOfLatestToast());

        TestDevice.click(add, R.id.buttonAddActivity);
        assertTrue(add.isFinishing());
        Cursor row = app.smartMuteData.query();
        row.moveToFirst();
        // repeat_mode reads 0, showing the daily mode was not kept while the event was still added
        // once.
        assertEquals(0, row.getInt(row.getColumnIndex("repeat_mode")));
        row.close();
    }

    @Test
    public void aRepeatingEventMutesAtItsStartRestoresAtItsEndAndIsSetForTheNextDay() {
        MainActivity main = TestDevice.startMain();
        SmartMuteAddActivity add = openAddScreen(main, "Daily standup");
        choose((Spinner) add.findViewById(R.id.spinnerRepeatAddActivity), SmartMuteApplication.DAILY);
        TestDevice.click(add, R.id.buttonAddActivity);
        ScheduledAlarm start = TestDevice.alarmsFor(OneShotReceiverSet.class).get(0);

        TestDevice.fire(start);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, TestDevice.ringerMode());
        assertEquals(1, app.smartMuteData.getMuteEvents(SmartMuteData.TIME_EVENT).getCount());
        // Notifications are on by default here, so the muting posts one.
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
        ScheduledAlarm end = TestDevice.alarmsFor(OneShotReceiverRestore.class).get(0);
        // The restore alarm fires 3,600 s after the start, the default length of one hour.
        assertEquals(start.triggerAtTime / 1000 + 3600, end.triggerAtTime / 1000);

        TestDevice.fire(end);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, TestDevice.ringerMode());
        List<ScheduledAlarm> next = TestDevice.alarmsFor(OneShotReceiverSet.class);
        assertEquals(1, next.size());
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(start.triggerAtTime);
        // Calendar.add on DATE keeps the same wall-clock time across a daylight-saving change,
        // where adding 86,400,000 ms would not.
        expected.add(Calendar.DATE, 1);
        assertEquals(expected.getTimeInMillis() / 1000, next.get(0).triggerAtTime / 1000);
        // A repeating event stays stored after its end.
        assertEquals(1, TestDevice.eventCount());
    }

    @Test
    public void aOneTimeEventIsDeletedAfterItsEnd() {
        MainActivity main = TestDevice.startMain();
        TestDevice.click(openAddScreen(main, "Dentist"), R.id.buttonAddActivity);
        TestDevice.fire(TestDevice.alarmsFor(OneShotReceiverSet.class).get(0));
        TestDevice.fire(TestDevice.alarmsFor(OneShotReceiverRestore.class).get(0));
        // A one-time event is removed once it is restored, and no start alarm is set again.
        assertEquals(0, TestDevice.eventCount());
        assertTrue(TestDevice.alarmsFor(OneShotReceiverSet.class).isEmpty());
    }

    @Test
    public void anEventIsEditedTurnedOffAndOnAndDeletedFromTheList() {
        MainActivity main = TestDevice.startMain();
        TestDevice.click(openAddScreen(main, "Class"), R.id.buttonAddActivity);
        TestDevice.idle();
        // A fresh MainActivity loads its list with the event just stored.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        ListView list = (ListView) main.findViewById(R.id.statusList);

        TestDevice.clickRow(list, 0);
        SmartMuteEditActivity edit = TestDevice.next(main, SmartMuteEditActivity.class);
        ((EditText) edit.findViewById(R.id.editTextEventNameEditActivity)).setText("Lecture");
        // Saving writes the new name to the stored row.
        TestDevice.click(edit, R.id.buttonSaveEditActivity);
        Cursor row = app.smartMuteData.query();
        row.moveToFirst();
        assertEquals("Lecture", row.getString(row.getColumnIndex("event_name")));
        row.close();

        TestDevice.longClickRow(list, 0);
        ShadowAlertDialog.getLatestAlertDialog();
        // Toggling turns the event off, shows its name in the toast and cancels its start alarm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(MainActivity.ACTION_CHOICE_TOGGLE_SMART_MUTE_STATUS);
        TestDevice.idle();
        assertEquals("Lecture" + app.getString(R.string.smartmuteTurnoffMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(TestDevice.alarmsFor(OneShotReceiverSet.class).isEmpty());

        TestDevice.longClickRow(list, 0);
        // Toggling again turns it back on and sets one start alarm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(MainActivity.ACTION_CHOICE_TOGGLE_SMART_MUTE_STATUS);
        TestDevice.idle();
        assertEquals(1, TestDevice.alarmsFor(OneShotReceiverSet.class).size());

        TestDevice.longClickRow(list, 0);
        // Delete asks for confirmation first. Pressing the positive button removes the row and its
        // alarm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(MainActivity.ACTION_CHOICE_DELETE_SMART_MUTE);
        TestDevice.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertEquals(0, TestDevice.eventCount());
        assertTrue(TestDevice.alarmsFor(OneShotReceiverSet.class).isEmpty());
    }

    @Test
    public void theEditScreenDeletesItsEventAndNamesItOnce() {
        MainActivity main = TestDevice.startMain();
        TestDevice.click(openAddScreen(main, "Gym"), R.id.buttonAddActivity);
        Cursor row = app.smartMuteData.query();
        row.moveToFirst();
        // The row id tells the edit screen which event to open.
        int id = row.getInt(row.getColumnIndex("_id"));
        row.close();
        SmartMuteEditActivity edit = Robolectric.buildActivity(SmartMuteEditActivity.class,
                new Intent(app, SmartMuteEditActivity.class).putExtra(SmartMuteApplication.INTENT_EXTRA_EDIT_ROW_ID, id)).setup().get();
        shadowOf(edit).clickMenuItem(R.id.delete_action);
        TestDevice.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        // The deleted message is formatted with the event's name as its single argument.
        assertEquals(String.format(app.getString(R.string.smartmuteDeletedMessage), "Gym"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestDevice.eventCount());
    }

    @Test
    public void theBootClearsTheMuteFlagsAndSetsTheAlarmsAgain() {
        MainActivity main = TestDevice.startMain();
        TestDevice.click(openAddScreen(main, "Night"), R.id.buttonAddActivity);
        // Clearing the alarms and setting the active flag leaves the state a reboot during a mute
        // would leave.
        TestDevice.clearAlarms();
        SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.TIME_MUTE_EVENT_ACTIVE, true);

        // The broadcast is limited to the app's package, so only its own receivers get the boot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        TestDevice.idle();

        assertFalse(SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.TIME_MUTE_EVENT_ACTIVE, true));
        // The boot clears the active flag and sets the stored event's start alarm again.
        assertEquals(1, TestDevice.alarmsFor(OneShotReceiverSet.class).size());
    }
}
