/*
 * Checks the date arithmetic that timed mutes rest on. SmartMuteApplication.alarmManager gets a
 * one-hour event and a repeat mode and must return the next start after now, or null once the
 * event is over. The nth-weekday, span-text and calendar repeat-rule helpers are called directly.
 * All times are built in the New York zone, so daylight saving applies. The later tests store a
 * row with storeEvent, build the intent its alarm would carry with alarmIntent, call a receiver's
 * onReceive directly, then read back the alarms, the ringer mode and the row.
 */
package com.normera.mutepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The scheduling rules that timed mute events rest on. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingRulesTest {

    /**
     * A zone with daylight saving, so a change of offset can fall between two occurrences.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    private final SmartMuteApplication app = TestDevice.app();

    /**
     * clear() drops the current seconds and milliseconds, so two calls with the same fields give
     * equal millis.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance(NEW_YORK);
        time.clear();
        time.set(year, month, day, hour, minute);
        return time;
    }

    /**
     * Builds a one-hour event from start and asks alarmManager for its next start. The nulls,
     * zeros and false flags fill the arguments these checks leave unused.
     */
    private Calendar next(Calendar start, Calendar until, int repeatMode) {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        return app.alarmManager(null, 0, start, end, until, 0, NEW_YORK, repeatMode, null, 0, false, false);
    }

    @Test
    public void eachRepeatModeFindsItsNextStartAfterNowAndStopsAtRepeatUntil() {
        Calendar now = Calendar.getInstance(NEW_YORK);
        // A one-time event yesterday has no next start; one two days ahead is returned at its own
        // time.
        assertNull(next(TestDevice.daysFromNow(NEW_YORK, -1, 9), null, SmartMuteApplication.ONE_TIME_EVENT));
        assertEquals(TestDevice.daysFromNow(NEW_YORK, 2, 9).getTimeInMillis(), next(TestDevice.daysFromNow(NEW_YORK, 2, 9), null, SmartMuteApplication.ONE_TIME_EVENT).getTimeInMillis());

        // A daily series begun ten days ago lands within the next 24 h, still at 9.
        Calendar daily = next(TestDevice.daysFromNow(NEW_YORK, -10, 9), null, SmartMuteApplication.DAILY);
        assertTrue(daily.after(now) && daily.getTimeInMillis() - now.getTimeInMillis() <= 24 * 3600000L);
        assertEquals(9, daily.get(Calendar.HOUR_OF_DAY));

        // Whichever day of the past week the series began on, its next weekday start is never a
        // Saturday or Sunday.
        for (int days = -6; days <= 0; days++) {
            int weekday = next(TestDevice.daysFromNow(NEW_YORK, days, 9), null, SmartMuteApplication.EVERY_WEEKDAY).get(Calendar.DAY_OF_WEEK);
            assertTrue(weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY);
        }

        Calendar weekly = next(TestDevice.daysFromNow(NEW_YORK, -9, 9), null, SmartMuteApplication.ON_WEEKDAY);
        assertEquals(TestDevice.daysFromNow(NEW_YORK, -9, 9).get(Calendar.DAY_OF_WEEK), weekly.get(Calendar.DAY_OF_WEEK));
        assertTrue(weekly.after(now));

        // Every two weeks from 20 days ago gives occurrences at -20, -6 and +8 days, so the next
        // start is 8 days ahead at 9.
        assertEquals(TestDevice.daysFromNow(NEW_YORK, 8, 9).getTimeInMillis(), next(TestDevice.daysFromNow(NEW_YORK, -20, 9), null, SmartMuteApplication.EVERY_TWO_WEEKS).getTimeInMillis());

        // A monthly start on the 31st lands again on a 31st, so shorter months are skipped rather
        // than cut to their last day.
        Calendar monthly = next(at(2026, Calendar.JANUARY, 31, 9, 0), null, SmartMuteApplication.MONTHLY_ON_FIXED_DAY);
        assertEquals(31, monthly.get(Calendar.DAY_OF_MONTH));

        // The rank rule keeps both the weekday and its rank: the 17th is a Tuesday and, as 17 = 3
        // + 2 * 7, the third one.
        Calendar thirdTuesday = next(at(2026, Calendar.MARCH, 17, 9, 0), null, SmartMuteApplication.MONTHLY_ON_FIXED_WEEK);
        assertEquals(Calendar.TUESDAY, thirdTuesday.get(Calendar.DAY_OF_WEEK));
        assertEquals(3, SmartMuteApplication.nthWeekOfDay(thirdTuesday, thirdTuesday.get(Calendar.DAY_OF_MONTH)));

        // A yearly leap-day start skips the years without that day and lands four years on, on the
        // 29th.
        Calendar leapDay = next(at(2024, Calendar.FEBRUARY, 29, 9, 0), null, SmartMuteApplication.YEARLY_ON_FIXED_DAY);
        assertEquals(2028, leapDay.get(Calendar.YEAR));
        assertEquals(29, leapDay.get(Calendar.DAY_OF_MONTH));

        // A repeat-until of yesterday 23:00 ends a daily series begun ten days ago, so the result
        // is null. The next call passes an end equal to the start and no until, and also expects
        // null.
        assertNull(next(TestDevice.daysFromNow(NEW_YORK, -10, 9), TestDevice.daysFromNow(NEW_YORK, -1, 23), SmartMuteApplication.DAILY));
        Calendar end = TestDevice.daysFromNow(NEW_YORK, -10, 9);
        assertNull(app.alarmManager(null, 0, TestDevice.daysFromNow(NEW_YORK, -10, 9), end, null, 0, NEW_YORK, SmartMuteApplication.DAILY, null, 0, false, false));
    }

    @Test
    public void theNthWeekdayOfAMonthIsCountedAndAMissingOneGivesZero() {
        Calendar march = at(2026, Calendar.MARCH, 1, 0, 0);
        // Day 1 is the 1st of its weekday, day 15 = 1 + 2 * 7 the 3rd, and day 31 the 5th. Day 31
        // is a Tuesday, so the 5th Tuesday is day 31, and 0 means the month has no 5th Thursday.
        assertEquals(1, SmartMuteApplication.nthWeekOfDay(march, 1));
        assertEquals(3, SmartMuteApplication.nthWeekOfDay(march, 15));
        assertEquals(5, SmartMuteApplication.nthWeekOfDay(march, 31));
        assertEquals(31, SmartMuteApplication.nthWeekExistInMonth(march, 5, Calendar.TUESDAY));
        assertEquals(0, SmartMuteApplication.nthWeekExistInMonth(march, 5, Calendar.THURSDAY));
    }

    @Test
    public void timeSpansReadAsDaysHoursAndMinutesWithSecondsOnlyUnderAnHour() {
        // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. The second is dropped because the
        // span exceeds an hour, and single units take the singular. 125000 ms is under an hour, so
        // it reads as 2 minutes 5 seconds.
        assertEquals("1 day 1 hour 1 minute", SmartMuteApplication.timeToTriggerText(app, 90061000L));
        assertEquals("2 days 3 hours 2 minutes", SmartMuteApplication.timeToTriggerText(app, 2 * 86400000L + 3 * 3600000L + 120000L));
        assertEquals("2 minutes 5 seconds", SmartMuteApplication.timeToTriggerText(app, 125000L));
    }

    @Test
    public void calendarRepeatRulesMapToRepeatModesAndReadBack() {
        // One BYDAY on a weekly rule maps to ON_WEEKDAY, and Monday to Friday maps to
        // EVERY_WEEKDAY. A ranked BYDAY such as 3TU maps to MONTHLY_ON_FIXED_WEEK, and FREQ=NEVER
        // or a null rule maps to a one-time event.
        assertEquals(SmartMuteApplication.DAILY, SmartMuteApplication.getRepeatRule("FREQ=DAILY"));
        assertEquals(SmartMuteApplication.ON_WEEKDAY, SmartMuteApplication.getRepeatRule("FREQ=WEEKLY;BYDAY=MO"));
        assertEquals(SmartMuteApplication.EVERY_WEEKDAY, SmartMuteApplication.getRepeatRule("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"));
        assertEquals(SmartMuteApplication.MONTHLY_ON_FIXED_WEEK, SmartMuteApplication.getRepeatRule("FREQ=MONTHLY;BYDAY=3TU"));
        assertEquals(SmartMuteApplication.MONTHLY_ON_FIXED_DAY, SmartMuteApplication.getRepeatRule("FREQ=MONTHLY;BYMONTHDAY=15"));
        assertEquals(SmartMuteApplication.YEARLY_ON_FIXED_DAY, SmartMuteApplication.getRepeatRule("FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=5"));
        assertEquals(SmartMuteApplication.ONE_TIME_EVENT, SmartMuteApplication.getRepeatRule("FREQ=NEVER"));
        assertEquals(SmartMuteApplication.ONE_TIME_EVENT, SmartMuteApplication.getRepeatRule(null));

        Calendar tuesday = at(2026, Calendar.MARCH, 17, 9, 0);
        // The text is read from the given date: its weekday, its rank (third) and its day of month
        // (17). A one-time event has no text at all.
        assertEquals("Repeats weekly on Tuesday", SmartMuteApplication.formatRecurrentText(app, SmartMuteApplication.ON_WEEKDAY, tuesday));
        assertEquals("Repeats monthly on the 3rd Tue", SmartMuteApplication.formatRecurrentText(app, SmartMuteApplication.MONTHLY_ON_FIXED_WEEK, tuesday));
        assertEquals("Repeats monthly on day 17", SmartMuteApplication.formatRecurrentText(app, SmartMuteApplication.MONTHLY_ON_FIXED_DAY, tuesday));
        assertNull(SmartMuteApplication.formatRecurrentText(app, SmartMuteApplication.ONE_TIME_EVENT, tuesday));
    }

    /**
     * Inserts a one-hour event in the New York zone with the given repeat mode and active flag,
     * and returns the new row id for use as the alarm id.
     */
    private int storeEvent(String name, Calendar start, int repeatMode, int active) {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        return (int) new SmartMuteData(app, name, "", start.getTimeInMillis(), end.getTimeInMillis(), 1, active,
                NEW_YORK.getID(), null, repeatMode, 0, null, 0).insert();
    }

    /**
     * Builds the extras an alarm for this event carries: id, start, an end one hour later, repeat
     * mode, zone id and ringer mode 1.
     */
    private Intent alarmIntent(Class<?> receiver, int id, Calendar start, int repeatMode) {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        return new Intent(app, receiver)
                .putExtra(SmartMuteApplication.INTENT_EXTRA_SMART_MUTE_ID, id)
                .putExtra(SmartMuteApplication.INTENT_EXTRA_SMART_MUTE_STARTTIME, start.getTimeInMillis())
                .putExtra(SmartMuteApplication.INTENT_EXTRA_SMART_MUTE_ENDTIME, end.getTimeInMillis())
                .putExtra(SmartMuteApplication.INTENT_EXTRA_SMART_MUTE_REPEAT, repeatMode)
                .putExtra(SmartMuteApplication.INTENT_EXTRA_SMART_MUTE_TIMEZONE, NEW_YORK.getID())
                .putExtra(SmartMuteApplication.INTENT_EXTRA_SMART_MUTE_RINGERMODE, 1);
    }

    @Test
    public void theOccurrenceAfterADaylightSavingChangeKeepsItsTimeOfDay() {
        int id = storeEvent("Daily", at(2027, Calendar.MARCH, 1, 9, 0), SmartMuteApplication.DAILY, 1);
        // The restore receiver schedules the next set alarm. Across the New York offset change the
        // start must stay at 9:00 local, so it is compared with a time built from the same local
        // fields, in whole seconds.
        new OneShotReceiverRestore().onReceive(app, alarmIntent(OneShotReceiverRestore.class, id, at(2027, Calendar.MARCH, 13, 9, 0), SmartMuteApplication.DAILY));
        ScheduledAlarm next = TestDevice.alarmsFor(OneShotReceiverSet.class).get(0);
        assertEquals(at(2027, Calendar.MARCH, 14, 9, 0).getTimeInMillis() / 1000, next.triggerAtTime / 1000);

        TestDevice.clearAlarms();
        // For the weekday rule, the start after the occurrence on the 12th, a Friday, is Monday
        // the 15th at 9:00.
        id = storeEvent("Weekdays", at(2027, Calendar.MARCH, 1, 9, 0), SmartMuteApplication.EVERY_WEEKDAY, 1);
        new OneShotReceiverRestore().onReceive(app, alarmIntent(OneShotReceiverRestore.class, id, at(2027, Calendar.MARCH, 12, 9, 0), SmartMuteApplication.EVERY_WEEKDAY));
        next = TestDevice.alarmsFor(OneShotReceiverSet.class).get(0);
        assertEquals(at(2027, Calendar.MARCH, 15, 9, 0).getTimeInMillis() / 1000, next.triggerAtTime / 1000);
    }

    @Test
    public void aLateStartSkipsToTheNextOccurrenceOrFinishesAOneTimeEvent() {
        int daily = storeEvent("Daily", TestDevice.daysFromNow(NEW_YORK, -3, 9), SmartMuteApplication.DAILY, 1);
        Calendar missed = TestDevice.daysFromNow(NEW_YORK, -2, 9);
        // A set alarm firing two days late does not mute. It schedules one next set alarm and no
        // restore alarm, and the ringer stays normal.
        new OneShotReceiverSet().onReceive(app, alarmIntent(OneShotReceiverSet.class, daily, missed, SmartMuteApplication.DAILY));
        assertEquals(1, TestDevice.alarmsFor(OneShotReceiverSet.class).size());
        assertTrue(TestDevice.alarmsFor(OneShotReceiverRestore.class).isEmpty());
        assertEquals(android.media.AudioManager.RINGER_MODE_NORMAL, TestDevice.ringerMode());

        int once = storeEvent("Once", TestDevice.daysFromNow(NEW_YORK, -2, 9), SmartMuteApplication.ONE_TIME_EVENT, 1);
        // A missed one-time event has no next occurrence, so its row is deleted instead.
        new OneShotReceiverSet().onReceive(app, alarmIntent(OneShotReceiverSet.class, once, TestDevice.daysFromNow(NEW_YORK, -2, 9), SmartMuteApplication.ONE_TIME_EVENT));
        assertEquals(0, app.smartMuteData.query(once).getCount());

        int deleted = storeEvent("Gone", TestDevice.daysFromNow(NEW_YORK, -2, 9), SmartMuteApplication.DAILY, 1);
        app.smartMuteData.deleteSmartMuteEntry(deleted, "mute_entries");
        TestDevice.clearAlarms();
        // A restore for a deleted row finds nothing to schedule, so no set alarm appears.
        new OneShotReceiverRestore().onReceive(app, alarmIntent(OneShotReceiverRestore.class, deleted, missed, SmartMuteApplication.DAILY));
        assertTrue(TestDevice.alarmsFor(OneShotReceiverSet.class).isEmpty());
    }

    @Test
    public void theListDeletesAnExpiredOneTimeEventUnlessAutoDeleteIsOff() {
        // An expired, inactive one-time event is removed once the calendar tab is shown.
        int expired = storeEvent("Expired", TestDevice.daysFromNow(NEW_YORK, -2, 9), SmartMuteApplication.ONE_TIME_EVENT, 0);
        MainActivity main = TestDevice.startMain();
        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        assertEquals(0, app.smartMuteData.query(expired).getCount());

        // With auto-delete turned off, a new expired event survives the tab being shown again and
        // keeps active 0.
        TestDevice.app().preference.edit().putBoolean(app.getString(R.string.preference_autoDelete_key), false).commit();
        expired = storeEvent("Kept", TestDevice.daysFromNow(NEW_YORK, -2, 9), SmartMuteApplication.ONE_TIME_EVENT, 0);
        TestDevice.selectTab(main, MainActivity.TIMER_TAB);
        TestDevice.selectTab(main, MainActivity.CALENDAR_TAB);
        Cursor kept = app.smartMuteData.query(expired);
        assertEquals(1, kept.getCount());
        assertEquals(0, kept.getInt(kept.getColumnIndex("active")));
    }
}
