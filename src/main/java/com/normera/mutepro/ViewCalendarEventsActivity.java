/*
 * Shows the calendar events held by the application's data store as a list, one row per cursor
 * record. onCreate picks a state bundle, applies the app theme, fetches the cursor and binds it
 * through a SimpleCursorAdapter. The adapter's ViewBinder formats each time column in the zone
 * stored with that event. The cursor stays open while the activity lives and is closed in
 * onDestroy.
 */
package com.normera.mutepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.TimeZone;

public class ViewCalendarEventsActivity extends AppCompatActivity
{
    /**
     * These static fields are overwritten on every onCreate, so they refer to the most recently
     * created instance's application, context and theme.
     */
    static SmartMuteApplication application;
    static Context mContext;
    static int mTheme;

    Cursor mCursor = null;
    SimpleCursorAdapter mAdapter;

    /**
     * Each column name pairs by position with the view id at the same index in TO. The cursor must
     * hold these columns, plus "timezone", which the binder reads for every time field.
     */
    static final String[] FROM = new String[]{
            "event_name",
            "dtstart",
            "start_time",
            "end_time",
    };

    static final int[] TO = new int[]{
            R.id.textCalendarEventName,
            R.id.textDtStart,
            R.id.textBegin,
            R.id.textEnd,
    };

    /**
     * Returning true for every view, including ids that fall to default, stops the adapter from
     * doing its own text binding, so each listed id is filled only here.
     */
    final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
        @SuppressLint("NewApi")
        @Override
        public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
            switch (view.getId()) {
                case R.id.textCalendarEventName: {
                    String name = cursor.getString(cursor.getColumnIndex("event_name"));
                    ((TextView) view).setText(name);
                    break;
                }
                case R.id.textDtStart: {
                    TextView textStart = (TextView) view;

                    // The date formatter is shared through SmartMuteApplication, so its zone is
                    // reset before each format. For example, an event stored with zone
                    // "Europe/Paris" prints its start in Paris local time, whatever zone the
                    // previous row used.
                    String timeZoneName = cursor.getString(cursor.getColumnIndex("timezone"));
                    TimeZone tz = TimeZone.getTimeZone(timeZoneName);
                    SmartMuteApplication.mSdfDateTimeWithSecFULL.setTimeZone(tz);

                    long tsMillis = cursor.getLong(cursor.getColumnIndex("dtstart"));
                    Date date = new Date(tsMillis);
                    textStart.setText(SmartMuteApplication.mSdfDateTimeWithSecFULL.format(date));
                    break;
                }
                case R.id.textBegin: {
                    TextView textBegin = (TextView) view;

                    String timeZoneName = cursor.getString(cursor.getColumnIndex("timezone"));
                    TimeZone tz = TimeZone.getTimeZone(timeZoneName);
                    SmartMuteApplication.mSdfDateTimeWithSecFULL.setTimeZone(tz);

                    long tsMillis = cursor.getLong(cursor.getColumnIndex("start_time"));
                    Date date = new Date(tsMillis);
                    textBegin.setText(SmartMuteApplication.mSdfDateTimeWithSecFULL.format(date));
                    break;
                }
                case R.id.textEnd: {
                    TextView textEnd = (TextView) view;

                    String timeZoneName = cursor.getString(cursor.getColumnIndex("timezone"));
                    TimeZone tz = TimeZone.getTimeZone(timeZoneName);
                    SmartMuteApplication.mSdfDateTimeWithSecFULL.setTimeZone(tz);

                    long tsMillis = cursor.getLong(cursor.getColumnIndex("end_time"));
                    Date date = new Date(tsMillis);
                    textEnd.setText(SmartMuteApplication.mSdfDateTimeWithSecFULL.format(date));
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Bundle bundle;

        // The "bundle" extra from the launching intent is used only on first creation. When the
        // activity is recreated, the saved state takes precedence.
        if (getIntent().hasExtra("bundle") && savedInstanceState == null)
        bundle = getIntent().getExtras().getBundle("bundle");
        else
            bundle = savedInstanceState;

        application = (SmartMuteApplication) getApplication();
        mContext = this;
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // with it.
        mTheme = application.setApplicationTheme( mContext );

        super.onCreate(bundle);
        setContentView(R.layout.view_calendar_event_activity);
        setTitle("Calendar Events");

        ListView list = (ListView) findViewById(R.id.calendarEventsList);
        list.setEmptyView(findViewById(R.id.emptyCalendarEventListTextView));

        // Kept in mCursor so onDestroy can close it. If it has no rows, the list shows the empty
        // view set above.
        mCursor = application.smartMuteData.getCalendarEvents();

        Toast.makeText(this, "Total number of rows = " + mCursor.getCount(), Toast.LENGTH_LONG).show();

        mAdapter = new SimpleCursorAdapter(this,
                R.layout.calendar_list_row, mCursor, FROM, TO);
        mAdapter.setViewBinder(VIEW_BINDER);

        list.setAdapter(mAdapter);
        // Passes the same cursor the constructor already received.
        mAdapter.changeCursor(mCursor);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs after super.onDestroy, once the list is no longer shown.
        mCursor.close();
    }
}
