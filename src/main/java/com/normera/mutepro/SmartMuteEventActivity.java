/*
 * Lists rows of the mute event history in a ListView through a SimpleCursorAdapter whose binder
 * fills each row view by hand. The cursor is fetched again on every resume and released, with the
 * history database closed, on destroy. For history types other than TIME_EVENT the options menu
 * adds one item that opens SmartMuteLocationView, passing the request timestamp along only for the
 * debug trace.
 */
package com.normera.mutepro;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

/**
 * The event history: type 0 lists the time mute events, 1 the location mute events and 2 the
 * location trace of the day in the request timestamp extra. For the location types the options
 * menu opens the map of mute locations.
 */
public class SmartMuteEventActivity extends AppCompatActivity {

	/**
	 * FROM and TO pair up by position: event_name fills textEventName, and so on down to
	 * ringerMode for the icon.
	 */
	static final String[] FROM = {"event_name", "description", "trigger_time", "ringerMode"};
	static final int[] TO = {R.id.textEventName, R.id.textDescription, R.id.textEventDateTime, R.id.RingerModeIcon};

	SmartMuteApplication application;
	SimpleCursorAdapter mAdapter;
	int mHistoryType;
	long mRequestTimeStamp;

	/**
	 * Fills every bound view itself, reading columns by name, so the order of FROM does not matter
	 * here.
	 */
	final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
		public boolean setViewValue(View view, Cursor cursor, int column) {
			switch (view.getId()) {
				case R.id.textEventName:
					((TextView) view).setText(cursor.getString(cursor.getColumnIndex("event_name")));
					break;
				case R.id.textDescription:
					((TextView) view).setText(cursor.getString(cursor.getColumnIndex("description")));
					break;
				case R.id.textEventDateTime:
					// Each row is shown in the time zone it was recorded in
					TimeZone tz = TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndex("timezone")));
					// The formatter is a shared static, so its zone is set again before each row
					// is formatted.
					SmartMuteApplication.mSdfDateTimeFULL.setTimeZone(tz);
					((TextView) view).setText(SmartMuteApplication.mSdfDateTimeFULL.format(
							new Date(cursor.getLong(cursor.getColumnIndex("trigger_time")))));
					break;
				case R.id.RingerModeIcon:
					int ringerMode = cursor.getInt(cursor.getColumnIndex("ringerMode"));
					// Any ringer mode other than silent or vibrate gets the ringer-on icon.
					if (ringerMode == SmartMuteApplication.SILENT_MODE) {
						((ImageView) view).setImageResource(R.drawable.ic_lock_silent_mode);
					} else if (ringerMode == SmartMuteApplication.VIBRATE_MODE) {
						((ImageView) view).setImageResource(R.drawable.ic_lock_silent_mode_vibrate);
					} else {
						((ImageView) view).setImageResource(R.drawable.ic_lock_silent_mode_off);
					}
					break;
			}
			// Returning true for every view tells the adapter the view is already bound, so its
			// default binding never runs.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (SmartMuteApplication) getApplication();
		setContentView(R.layout.mute_event_history);
		setTitle(R.string.menuEventHistoryTitle);

		// Without extras the type is 0 (time events) and the timestamp 0.
		mHistoryType = getIntent().getIntExtra(SmartMuteApplication.INTENT_EXTRA_EVENT_HISTORY_TYPE, 0);
		mRequestTimeStamp = getIntent().getLongExtra(SmartMuteApplication.INTENT_EXTRA_LOCATION_DATA_REQUEST_TIMESTAMP, 0);

		ListView list = (ListView) findViewById(R.id.eventHistoryList);
		list.setEmptyView(findViewById(R.id.emptyEventHistoryTextView));
		// Created with no cursor; onResume supplies the first one.
		mAdapter = new SimpleCursorAdapter(this, R.layout.event_list_row, null, FROM, TO, 0);
		mAdapter.setViewBinder(VIEW_BINDER);
		list.setAdapter(mAdapter);

		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queried again on each resume: the map closes the shared history database
		if (mHistoryType == SmartMuteData.LOCATION_DEBUG_EVENT) {
			// The debug trace is filtered to the day of the request timestamp.
			mAdapter.changeCursor(application.smartMuteData.getMuteEvents(mHistoryType, mRequestTimeStamp));
		} else {
			mAdapter.changeCursor(application.smartMuteData.getMuteEvents(mHistoryType));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Swapping in null closes the old cursor before its database is closed.
		mAdapter.changeCursor(null);
		SmartMuteData.closeMuteEventsHistoryDB();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Time events have no map, so the item is added only for the location types.
		if (mHistoryType != SmartMuteData.TIME_EVENT) {
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.muteLocationsMapTitle)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu.FIRST is the id given to the map item in onCreateOptionsMenu.
		if (item.getItemId() == Menu.FIRST) {
			Intent mapIntent = new Intent(this, SmartMuteLocationView.class);
			if (mHistoryType == SmartMuteData.LOCATION_DEBUG_EVENT) {
				// Only the debug trace needs the day passed on to the map.
				mapIntent.putExtra(SmartMuteApplication.INTENT_EXTRA_LOCATION_DATA_REQUEST_TIMESTAMP, mRequestTimeStamp);
			}
			startActivity(mapIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
