/*
 * Main screen with three tabs. The timer tab mutes the ringer for a chosen time and restores it
 * through an AlarmManager broadcast. The calendar tab lists scheduled mute events, and the
 * location tab lists mute locations backed by geofences. refreshTabContent reloads the visible tab
 * into its SimpleCursorAdapter; it runs on tab changes, on resume, on sync-complete broadcasts and
 * after most edits, and mCursor holds the cursor it loaded last. Long-press dialogs toggle, edit
 * or delete entries: a delete parks the row cursor in application.selectedEvent for the
 * confirmation dialog, and location changes go through a GoogleApiClient connection whose
 * callbacks act on mConnectionAction and mGeoFenceID. Calendar import reads provider events in
 * ReadCalendarTask into mCalendarEventList, and a checkbox dialog then passes the selected entries
 * to syncCalendarEvents.
 */
package com.normera.mutepro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is its own Google API client listener, so setUpLocationClientConnection registers
 * this instance and all geofence work continues in onConnected or onConnectionFailed.
 */
public class MainActivity extends AppCompatActivity implements
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
	
{
	static final String TAG = "MainActivity";
	static final String DATE_TIME_FORMAT = "MMM dd yyyy hh:mmaa (z)";
	static final String SHORT_DATE_FORMAT = "MMM dd yyyy";
	/**
	 * Cast once in onCreate. It owns the smartMuteData database helper and the selectedEvent
	 * cursor that the delete dialog shares between its prepare step and its button listeners.
	 */
	SmartMuteApplication application;
	/**
	 * Set to this activity in onCreate; inner listeners, dialogs and the background task use it as
	 * their context.
	 */
	Context mContext;
	
	TextView mCurrentPhoneModeTitle;
	TextView mBodyTextView;
	TextView mUnmuteTextViewMessage;
	ImageView mRingerModeIcon;
	ListView mListView;
	ListView mCalendarListView;
	ListView mLocationListView;
	Button mDialogPositiveButton;
	ImageButton mStartStopButton;
	
	// Layouts
	LinearLayout mLinearLayoutCalendarSyncMode;
	LinearLayout mLinearLayoutMuteNowCurrentPhoneMode;
	LinearLayout mLinearLayoutMuteNowSelectionChoiceList;
	LinearLayout mLinearLayoutMuteNowButton;
	
	/**
	 * Its current tab decides what refreshTabContent loads, which menu items show, which table a
	 * delete targets and which database a cancelled delete closes.
	 */
	TabHost tabHost = null;
	/**
	 * Hidden on the timer tab and shown on the calendar and location tabs; its click adds an entry
	 * for whichever of those tabs is current.
	 */
	FloatingActionButton fab = null;
	
	// Variables dealing with Google play service - location data
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Holds one of DELETE_LOCATION, CHANGE_LOCATION_AUTO_MUTE_STATUS or IMPORT_LOCATION.
	 * setUpLocationClientConnection stores it, and both connection callbacks read it to choose the
	 * geofence work.
	 */
	private int mConnectionAction;
	
	/**
	 * Location row ids that onConnectionFailed removes from the location table when the pending
	 * action is IMPORT_LOCATION; a null or empty list skips that cleanup.
	 */
	private ArrayList<Long>	mGeofenceImportList = null;
	
	/**
	 * Static, so it is shared by every instance of the activity. doInBackground fills it with one
	 * map per importable calendar event, and the import dialog reads and updates those maps by
	 * list position.
	 */
	private static List<HashMap<String, Object>> mCalendarEventList = null;

	/**
	 * Location row id that the pending geofence action works on. It must be set before
	 * setUpLocationClientConnection, because onConnected and its result callbacks read it when
	 * they run; its string form is used as the geofence id to remove.
	 */
	private static int mGeoFenceID;
	
	/**
	 * Cursor of the list that refreshTabContent loaded last. It starts null, so both adapters are
	 * empty until the first refresh. The click listeners turn a list position into a row id
	 * through it, and each listener can only fire while its own tab, and so its own cursor, is
	 * current.
	 */
	Cursor mCursor = null;
	
	
	/**
	 * Values stored in mConnectionAction to tell the connection callbacks which geofence work to
	 * run.
	 */
	private static final int DELETE_LOCATION = 0;
	private static final int CHANGE_LOCATION_AUTO_MUTE_STATUS = 1;
	private static final int IMPORT_LOCATION = 2;
	
	/**
	 * Values telling a DeleteAlertDialogOnClickListener which of the two confirmation buttons it
	 * serves.
	 */
	private static final int CANCEL = 0;
	private static final int OK = 1;
	
	/**
	 * Id passed to showDialog by both delete actions; onCreateDialog and onPrepareDialog switch on
	 * the same value.
	 */
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	
	static final int LIGHT_STEEL_BLUE1 = Color.rgb(202, 225, 255);
	static final int DARK_SLATE_BLUE = Color.rgb(72, 61, 139);
	static final int GRAY_30 = Color.rgb(77, 77, 77);
	static final int GRAY_40 = Color.rgb(102, 102, 102);
	static final int GRAY_77 = Color.rgb(196, 196, 196);
	static final int GRAY_82 = Color.rgb(209, 209, 209);

	// Tab index
	static final int TIMER_TAB = 0;
	/**
	 * These indices must follow the order of the addTab calls in onCreate, because they are
	 * compared with getCurrentTab().
	 */
	static final int CALENDAR_TAB = 1;
	static final int LOCATION_TAB = 2;
	
	// Long-click action choice indices for mute locations, in the order of the action choice arrays
	static final int ACTION_CHOICE_MUTE_LOCATION_CHANGE_STATUS = 0;
	static final int ACTION_CHOICE_EDIT_MUTE_LOCATION = 1;
	static final int ACTION_CHOICE_DELETE_MUTE_LOCATION = 2;
	
	// Long-click action choice indices for smart mute events, in the order of the action choice arrays
	static final int ACTION_CHOICE_TOGGLE_SMART_MUTE_STATUS = 0;
	static final int ACTION_CHOICE_EDIT_SMART_MUTE = 1;
	static final int ACTION_CHOICE_DELETE_SMART_MUTE = 2;
	
	static final int ACTION_CHOICE_CALENDAR = 4;
	
	// Smart mute add choice and action
	private int selectedAddAction = SmartMuteApplication.SUREMUTE_CHOICE_MANUAL;
	
	// Date selection for locate geofence for debugging
	int mDateSelection;
	/**
	 * Dates offered by selectLocateEventDateChoiceDialog; mDateSelection indexes this array when
	 * OK is pressed.
	 */
	private Date[] mDatesChoice;
		
	// Progress Dialog
	private ProgressDialog mProgressDialog = null;
		
	// Checked Box
	private CheckBox doNotShowCheckBox;
	
	// Adapter column to view mappings
	static final String[] CALENDAR_FROM = {"event_name", "description", "next_trigger_time", "ringerMode"};
	/**
	 * Each FROM column pairs by index with the TO view id in the matching array. Both binders
	 * return true, so the adapter never writes these columns itself; the pairs only tell it which
	 * views to hand to the binder.
	 */
	static final String[] LOCATION_FROM = {"name", "address", "latitute", "geofence_status"};
	static final int[] CALENDAR_TO = {R.id.textEventName, R.id.textDescription, R.id.textEventDateTime, R.id.RingerModeIcon};
	static final int[] LOCATION_TO = {R.id.textLocationName, R.id.textLocationAddress, R.id.textLocationDetail, R.id.phoneModeIcon};
	
	/**
	 * Both adapters are created with a null cursor in onCreate, and refreshTabContent gives them
	 * data through changeCursor.
	 */
	SimpleCursorAdapter mCalendarAdapter;
	SimpleCursorAdapter mLocationAdapter;	
	
	/**
	 * Binds each view of a mute-entry row. The active column chooses active or grey colours; names
	 * and descriptions are shortened; the date view shows the next trigger window for active rows
	 * and a not scheduled or expired note for inactive ones; the ringer icon shows only on active
	 * rows.
	 */
	SimpleCursorAdapter.ViewBinder CALENDAR_VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
		@SuppressLint("NewApi")
		public boolean setViewValue(View view, Cursor mCursor, int column) {	
			// Read again for every view, since the binder is called once per mapped view of the
			// same row.
			boolean status = false;
			
			if( mCursor.getInt(mCursor.getColumnIndex("active")) ==SmartMuteApplication.SMART_MUTE_ON )
				status = true;
			else
				status = false;
			
			int eventName_Text_Color;
			int eventDetail_Text_Color;
			
			if (status) {
				eventName_Text_Color = SmartMuteApplication.EVENT_NAME_TEXT_COLOR_LIGHT_THEME;
				eventDetail_Text_Color = SmartMuteApplication.EVENT_TEXT_COLOR_LIGHT_THEME;
			} 
			else {
				eventName_Text_Color = SmartMuteApplication.INACTIVE_EVENT_TEXT_COLOR_LIGHT_THEME;
				eventDetail_Text_Color = SmartMuteApplication.INACTIVE_EVENT_TEXT_COLOR_LIGHT_THEME;
			}
			
			switch(view.getId()) {
			
				case R.id.textEventName:
					String tempString = mCursor.getString(mCursor.getColumnIndex("event_name"));
					
					if (tempString != null && tempString.length() > 0) {
						// Names over 45 characters keep the first 44. A null or empty name shows
						// the default description string instead.
						if( tempString.length() > 45) {	
							tempString = tempString.substring(0, 44);					
						}
					}
					else{
						tempString = mContext.getString(R.string.default_description);
					}

					((TextView) view).setText(tempString);
					((TextView) view).setTextColor(eventName_Text_Color);
					break;
					
				case R.id.textDescription:
					String description = mCursor.getString(mCursor.getColumnIndex("description"));
					if ( description != null && description.length() > 0) {
						// Descriptions over 250 characters keep 249 and gain an ellipsis. A
						// 300-character text therefore shows as 249 characters plus three dots,
						// 252 in all.
						if( description.length() > 250) {	
							description = description.substring(0, 249);	
							description += "...";
						}
					} 
					else {
						description = "No description";
					}
					
					((TextView) view).setText(description + "\n");
					((TextView) view).setTextColor(eventDetail_Text_Color);
							
					break;
					
				case R.id.textEventDateTime:
					((TextView) view).setTextColor(eventDetail_Text_Color);
					
					// Times are shown in the zone stored with the event rather than the device
					// zone.
					TimeZone tz = TimeZone.getTimeZone(mCursor.getString(mCursor.getColumnIndex("timezone")));
					long dateTime =  mCursor.getLong(mCursor.getColumnIndex("next_trigger_time"));
					// For active rows end_time is printed as the end of the shown window; for
					// inactive rows it only feeds the event length.
					long timeFromDB =  mCursor.getLong(mCursor.getColumnIndex("end_time"));
					
					Calendar start = Calendar.getInstance(tz);
					start.setTimeInMillis(dateTime);
					
					if (status) {
						// Highlight events whose suremute_val_1 flag is set
						if (mCursor.getInt(mCursor.getColumnIndex("suremute_val_1")) == 1) {
							((TextView) view).setTextColor(SmartMuteApplication.ORANGE);
						}
						
						// These formatters are static objects shared through the application.
						// Their zone is reset here for every row before formatting, so a row never
						// shows times in the zone of the row drawn before it.
						SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(tz);
						SmartMuteApplication.mSdfTime.setTimeZone(tz);
						SmartMuteApplication.mSdfTimeWithTZ.setTimeZone(tz);
						
						Date date = new Date(dateTime);
	
						String stringDate = SmartMuteApplication.mSdfDateWithoutTZ.format(date);
						
						stringDate +=  "\n";
						stringDate +=  SmartMuteApplication.mSdfTime.format(date);
						stringDate +=  " - ";
						stringDate +=  SmartMuteApplication.mSdfTimeWithTZ.format(new Date(timeFromDB));
											
						((TextView) view).setText(stringDate);
					}
					else {
						int repeat = mCursor.getInt(mCursor.getColumnIndex("repeat_mode"));
						Calendar endTime = (Calendar)start.clone();
						long startTimeFromDB =  mCursor.getLong(mCursor.getColumnIndex("start_time"));
						// The window end is the next trigger plus end_time minus start_time. With
						// start 10:00, end 11:00 and a next trigger of 10:00 the following day,
						// the end lands at 11:00 on that day.
						endTime.setTimeInMillis(dateTime + timeFromDB - startTimeFromDB);
						
						// An inactive row reads not scheduled when it repeats or when that end is
						// still ahead. Only a one-time event whose window is over reads expired.
						if( repeat != SmartMuteApplication.ONE_TIME_EVENT || !endTime.before(Calendar.getInstance()) ) {
							((TextView) view).setText(R.string.phoneMuteEventNotScheduled);
						}
						else {
							((TextView) view).setText(R.string.phoneMuteEventExpired);
						}
					}
					
					break;
				 														
				case R.id.RingerModeIcon: 
					ImageView tmpView = ((ImageView)view);							
					if (status){
						tmpView.setVisibility(View.VISIBLE);
						int ringerMode = mCursor.getInt(mCursor.getColumnIndex("ringerMode"));
	
						// Only the silent and vibrate modes choose an icon here.
						if( ringerMode == SmartMuteApplication.SILENT_MODE) {
							tmpView.setImageResource(R.drawable.ic_lock_silent_mode);
						}
						else if( ringerMode == SmartMuteApplication.VIBRATE_MODE) {
							tmpView.setImageResource(R.drawable.ic_lock_silent_mode_vibrate);
						}					
					}
					else {
						tmpView.setVisibility(View.INVISIBLE);
					}
					
					break;
			}
			// Returning true for every view, including ids that no case matches, tells
			// SimpleCursorAdapter not to bind any column on its own.
			return true;
		}
	};
	
	/**
	 * Binds each view of a mute-location row in the same way. A geofence_status of 1 counts as
	 * active, and the detail line shows the stored coordinates.
	 */
	SimpleCursorAdapter.ViewBinder LOCATION_VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
		@SuppressLint("NewApi")
		public boolean setViewValue(View view, Cursor mCursor, int column) {
						
			boolean status = false;
			
			if( mCursor.getInt(mCursor.getColumnIndex("geofence_status")) ==1 )
				status = true;
			else
				status = false;
			
			int name_Text_Color;
			int detail_Text_Color;
			
			if (status) {
				name_Text_Color = SmartMuteApplication.EVENT_NAME_TEXT_COLOR_LIGHT_THEME;
				detail_Text_Color = SmartMuteApplication.EVENT_TEXT_COLOR_LIGHT_THEME;	
			} 
			else {
				name_Text_Color = SmartMuteApplication.INACTIVE_EVENT_TEXT_COLOR_LIGHT_THEME;
				detail_Text_Color = SmartMuteApplication.INACTIVE_EVENT_TEXT_COLOR_LIGHT_THEME;	
			}
			
			switch(view.getId()) {
			
				case R.id.textLocationName:
					String tempString = mCursor.getString(mCursor.getColumnIndex("name"));
					
					if (tempString != null && tempString.length() > 0) {
						if( tempString.length() > 45) {	
							tempString = tempString.substring(0, 44);					
						}
					}
					else{
						tempString = mContext.getString(R.string.default_description);
					}

					
					((TextView) view).setText(tempString);
					((TextView) view).setTextColor(name_Text_Color);
												
					break;
					
				case R.id.textLocationAddress:
					String address = mCursor.getString(mCursor.getColumnIndex("address"));
					if ( address != null && address.length() > 0) {
						if( address.length() > 250) {	
							address = address.substring(0, 249);	
							address += "...";
						}
					} 
					else {
						// An empty or null address still gets the appended newline, so it shows as
						// a blank line.
						address = "";
					}
					
					
					((TextView) view).setText(address + "\n");
					((TextView) view).setTextColor(detail_Text_Color);
					
					break;
					
				case R.id.textLocationDetail:
					((TextView) view).setTextColor(detail_Text_Color);
					
					// The coordinates are read as floats from the latitute and longitute columns,
					// so the text shows float precision.
					float latitute =  mCursor.getFloat(mCursor.getColumnIndex("latitute"));
					float longitute =  mCursor.getFloat(mCursor.getColumnIndex("longitute"));
					
					((TextView) view).setText("Lat = " + latitute + ", Lng = " + longitute);
				
					break;
																	
				case R.id.phoneModeIcon: 
					ImageView tmpView = ((ImageView)view);							
					if (status){
						tmpView.setVisibility(View.VISIBLE);
						int ringerMode = mCursor.getInt(mCursor.getColumnIndex("ringerMode"));
	
						if( ringerMode == SmartMuteApplication.SILENT_MODE) {
							tmpView.setImageResource(R.drawable.ic_lock_silent_mode);
						}
						else if( ringerMode == SmartMuteApplication.VIBRATE_MODE) {
							tmpView.setImageResource(R.drawable.ic_lock_silent_mode_vibrate);
						}					
					}
					else {
						tmpView.setVisibility(View.INVISIBLE);
					}
					
					break;
			}
			
			return true;
		}		
	};
		
	/**
	 * Builds the screen once. It finds the views, fills the mute-duration list and wires the list,
	 * tab, fab and switch listeners. It attaches empty adapters, then shows the rate dialog or the
	 * help tour when due. List content is loaded later by refreshTabContent, first from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		application = (SmartMuteApplication)getApplication();
		
		// Set content view
		setContentView(R.layout.activity_main);
				
		// Retrieve action bar for initialization
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Views of the mute now tab
		mCurrentPhoneModeTitle = (TextView) findViewById(R.id.textViewCurrentPhoneModeMuteNow);
		mRingerModeIcon = (ImageView) findViewById(R.id.imageViewRingerMode);	
		mBodyTextView = (TextView) findViewById(R.id.textSelectMuteDurationMuteNow);
		mListView = (ListView) findViewById(R.id.muteNowListView);
		mLinearLayoutMuteNowCurrentPhoneMode = (LinearLayout) findViewById(R.id.linearLayoutMuteNowCurrentPhoneMode);
		mLinearLayoutMuteNowSelectionChoiceList = (LinearLayout) findViewById(R.id.linearLayoutMuteNowSelectionChoiceList);
		mLinearLayoutMuteNowButton = (LinearLayout) findViewById(R.id.linearLayoutMuteNowButton);
		
		mLinearLayoutCalendarSyncMode = (LinearLayout) findViewById(R.id.linearLayoutCalendarSyncMode);
		
		mUnmuteTextViewMessage = (TextView) findViewById(R.id.textViewUnmuteButtonMessage);
		
		// View to construct mute now button
		mStartStopButton = (ImageButton)this.findViewById(R.id.buttonMuteNow);
		
		// A position in this list indexes the duration table in onStartStop, so
		// R.array.muteDurationChoice must keep its choices in that order: position 0 for 15
		// minutes through position 15 for 720.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.muteDurationChoice));
		
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(adapter);
		
		mLinearLayoutMuteNowCurrentPhoneMode.setBackgroundColor(SmartMuteApplication.GRAY_87);
		mLinearLayoutCalendarSyncMode.setBackgroundColor(SmartMuteApplication.GRAY_87);
		
		mCurrentPhoneModeTitle.setTextColor(SmartMuteApplication.GRAY_35);
		mUnmuteTextViewMessage.setTextColor(SmartMuteApplication.DARK_SLATE_BLUE);
		mBodyTextView.setTextColor(SmartMuteApplication.DARK_SLATE_BLUE);
	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long item) {
				// Only the position is stored. onStartStop reads it back to pick the duration, and
				// refreshTabContent checks it again when the timer tab is shown.
				SmartMuteApplication.putIntToPersistentStore("SelectedMuteNowDurationPosition", position);
			}
		});
		
		// cursor attached to custom list view for status update
		mCalendarListView = (ListView)findViewById(R.id.statusList);
		mLocationListView = (ListView)findViewById(R.id.muteLocationsList);		
		
		// Set up empty list view view
		TextView emptyListView = (TextView)findViewById(R.id.emptyMuteLocationsListTextView);
		emptyListView.setText(R.string.emptyListTextMessage);
		mLocationListView.setEmptyView(emptyListView);
		
		TextView emptyCalendarListView = (TextView)findViewById(R.id.emptyListTextView);
		emptyCalendarListView.setText(R.string.emptyListTextMessage);
		mCalendarListView.setEmptyView(emptyCalendarListView);

		// A tap opens the edit screen for the row. The row is queried first because it may have
		// been removed since the list was drawn; in that case a toast is shown instead of
		// navigating.
		mCalendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position maps to a row id through the id list built from mCursor, which
				// holds the calendar cursor while this tab is shown.
				ArrayList<Integer> IDs = application.smartMuteData.getIDArray(mCursor);
										
				int row = IDs.get(position).intValue();
				
				Cursor c = application.smartMuteData.query(row);
				
				if (c.getCount() > 0) {
					// close cursor and database connection to prevent resource contention
					c.close();
					SmartMuteData.closeEventRowDB();
					startActivity(
							new Intent(mContext, SmartMuteEditActivity.class)
									.putExtra("com.normera.mutepro.edit_row_id", row));
					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}
				else {
					c.close();
					SmartMuteData.closeEventRowDB();
					Toast.makeText(mContext, getString(R.string.smartmuteAutoDeletedMessage), Toast.LENGTH_LONG).show();
					// Smart mute has been deleted automatically no further action is needed
				}
			}
		});
					
		// Delete, edit calendar event from the list of calendar events
		mCalendarListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Reads the active flag so that the action list uses the wording for turning the entry
			// on or off. The chosen index is handled by SmartMuteEntryOnLongClickListener, which
			// gets the id list and position.
			public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
				
				ArrayList<Integer> rowID = application.smartMuteData.getIDArray(mCursor);

				int row = rowID.get(position).intValue();
				
				Cursor cursor = application.smartMuteData.query(row);
				if (cursor.getCount() > 0) {
					int status = cursor.getInt(cursor.getColumnIndex("active"));
					cursor.close();
					SmartMuteData.closeEventRowDB(); // close cursor and database
					
					new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.SelectActionChoiceTitle)
					.setItems(
							(status == SmartMuteApplication.SMART_MUTE_ON) ? R.array.actionChoiceOnStatus : R.array.actionChoiceOffStatus,
							new SmartMuteEntryOnLongClickListener(mContext, rowID, position))
					.create().show();
				}
				else {
					cursor.close();
					SmartMuteData.closeEventRowDB();
					Toast.makeText(mContext, getString(R.string.smartmuteAutoDeletedMessage), Toast.LENGTH_LONG).show();
					// Smart mute has been deleted automatically no further action is needed
				}
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
		
		// TabHost
		tabHost = (TabHost)findViewById(R.id.tabHost);
		// setup() is required before adding tabs when the TabHost is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		
		TabHost.TabSpec spec = tabHost.newTabSpec("timer");
		spec.setContent(R.id.timer);
		spec.setIndicator("Timer");
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("Calendar");
		spec.setContent(R.id.calendar);
		spec.setIndicator("Calendar");
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("location");
		spec.setContent(R.id.location);
		spec.setIndicator("Location");
		tabHost.addTab(spec);
		
		// Set up tab background color
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_greentabindicator);
		 }
		
		// Initialize Floating action item - add smartMute entries, locations
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current tab decides what gets added. The timer tab falls to the default
				// case, which does nothing.
				int currentTab = tabHost.getCurrentTab();
				
				switch(currentTab) {
				
					case CALENDAR_TAB:						
						// validUsage is called with 0 for the event limit and 1 for the location
						// limit; a false result only shows the matching maximum message.
						if( application.validUsage(mContext, 0) != true ) {
							Toast.makeText(MainActivity.this, getString(R.string.maxRowsMessage), Toast.LENGTH_LONG).show();	
						}
						else {
							// With calendar sync on, the add screen opens directly. With it off,
							// the user first chooses between manual entry and calendar import.
							boolean autoImportCalendar = SmartMuteApplication.getBooleanFromPersistentStore("SyncCalendarMode", false);
									
							if( autoImportCalendar == false ) {					
								addSingleChoiceDialog();
							}	
							else {
								// Auto import mode
								startActivity( new Intent(mContext, SmartMuteAddActivity.class));
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						}
						break;

					case LOCATION_TAB:
						if( application.validUsage(mContext, 1) != true ) {
							Toast.makeText(MainActivity.this, getString(R.string.maxLocationMessage), Toast.LENGTH_LONG).show();	
						}
						else {
							Intent locationAddIntent = new Intent(mContext, SmartMuteLocationAdd.class);
							// The location screen is started with the search action both for
							// adding and for editing; editing also passes edit_row_id.
							locationAddIntent.setAction("android.intent.action.SEARCH");
							startActivity(locationAddIntent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
						break;
						
					default:								
						break;									
				}
			}
		});
		
		// Hidden at start because the timer tab is shown first; refreshTabContent shows or hides
		// it from then on.
		fab.hide();
		
        // mCursor is still null here, so the list starts empty.
        mCalendarAdapter = new SimpleCursorAdapter(mContext, R.layout.event_list_row,
        		mCursor, CALENDAR_FROM, CALENDAR_TO);
        
        
        
        mCalendarAdapter.setViewBinder(CALENDAR_VIEW_BINDER);
        
        mCalendarListView.setAdapter(mCalendarAdapter);
        
        				
        mLocationAdapter = new SimpleCursorAdapter(mContext, R.layout.location_list_row,
        		mCursor, LOCATION_FROM, LOCATION_TO);
        
        mLocationAdapter.setViewBinder(LOCATION_VIEW_BINDER);
        
        mLocationListView.setAdapter(mLocationAdapter);
		        
		// Each tab change reloads the new tab and rebuilds the options menu, because
		// onPrepareOptionsMenu depends on the current tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {	
			
			public void onTabChanged(String tabId) {				
				// Tab change, set up new view list and the menu entries of the tab
				refreshTabContent();
				supportInvalidateOptionsMenu();
			}
		});
		
		mLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Same position-to-row mapping as the calendar list, through the location cursor
				// that mCursor holds while this tab is shown.
				ArrayList<Integer> IDs = application.smartMuteData.getIDArray(mCursor);
							
				int row = IDs.get(position).intValue();
				
				Cursor c = application.smartMuteData.queryLocation(row);
				
				if (c.getCount() > 0) {
					// close cursor and database connection to prevent resource contention
					c.close();
					SmartMuteData.closeLocationRowDB(); 
					
					// navigate to location add activity
					Intent locationAddIntent = new Intent(mContext, SmartMuteLocationAdd.class);
					locationAddIntent.setAction("android.intent.action.SEARCH");	
					locationAddIntent.putExtra("com.normera.mutepro.edit_row_id", row);	 
					startActivity(locationAddIntent);
					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}
				else {
					c.close();
					SmartMuteData.closeLocationRowDB();
					Toast.makeText(mContext, getString(R.string.smartmuteAutoDeletedMessage), Toast.LENGTH_LONG).show();
					// Smart mute has been deleted automatically no further action is needed
				}
			}
		});
		
		mLocationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
				
				ArrayList<Integer> rowID = application.smartMuteData.getIDArray(mCursor);
				
				int row = rowID.get(position).intValue();
				
				Cursor cursor = application.smartMuteData.queryLocation(row);
				if (cursor.getCount() > 0) {
					// A geofence_status of 1 picks the wording for turning off; the choice is
					// handled by MuteLocationEntryOnLongClickListener.
					int status = cursor.getInt(cursor.getColumnIndex("geofence_status"));
					cursor.close();
					SmartMuteData.closeLocationRowDB(); // close cursor and database
					
					new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.SelectActionChoiceTitle)
					.setItems(
							(status == 1) ? R.array.actionChoiceOnStatus : R.array.actionChoiceOffStatus,
							new MuteLocationEntryOnLongClickListener(mContext, rowID, position))
					.create().show();
				}
				else {
					cursor.close();
					SmartMuteData.closeLocationRowDB();
					Toast.makeText(mContext, getString(R.string.smartmuteAutoDeletedMessage), Toast.LENGTH_LONG).show();
					// Smart mute has been deleted automatically no further action is needed
				}
				return true;
			}
		});
		
		// Initialize calendar sync switch
		
		final SwitchCompat mSyncCalendarSwitch = (SwitchCompat) findViewById(R.id.syncCaldendar);
		// The switch is set from the stored mode before its listener is attached, so this
		// setChecked neither starts nor stops the sync service.
		boolean autoImportCalendar = SmartMuteApplication.getBooleanFromPersistentStore("SyncCalendarMode", false);
		
		
		if( autoImportCalendar == true ) {
			mSyncCalendarSwitch.setChecked(true);
		}
		else {
			mSyncCalendarSwitch.setChecked(false);
		}
		
        setSwitchTextandColor(mSyncCalendarSwitch, autoImportCalendar);
		
		mSyncCalendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
				
				if( isChecked == true ) {					
					// A valid premium license is needed to sync calendar in automatic mode
					// If calendar premium license not found, then set the switch to off mode
					
					if( application.licenseInstalled("com.normera.muteProPremiumLicense") != true ) {
						// This setChecked(false) calls the same listener again with false. That
						// nested call finds the stored mode already false and sends nothing, and
						// the outer call then sets the off label.
						mSyncCalendarSwitch.setChecked(false);
						SmartMuteApplication.putBooleanToPersistentStore("SyncCalendarMode", false);
						isChecked = false;
						Toast.makeText(mContext, getString(R.string.premiumFeature), Toast.LENGTH_LONG).show();
					}
					else {
						// Save preference and turn on calendar sync service
						SmartMuteApplication.putBooleanToPersistentStore("SyncCalendarMode", true);
						
						// Manually trigger calendar sync service here
						int syncMode = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_calendarSyncMode_key, 
								   R.array.calendarSyncChoice, 0);
						// The sync type extra comes from the calendar sync preference, with index
						// 0 as default, and is sent to CalendarSyncService together with the
						// start.
						Intent calendarSyncIntent = new Intent(mContext, CalendarSyncService.class);
						calendarSyncIntent.putExtra("sure_mute_calendar_sync_service_type", syncMode);
						mContext.startService(calendarSyncIntent);
					}
				} 
				else if( SmartMuteApplication.getBooleanFromPersistentStore("SyncCalendarMode", false) ) {
					// Only a sync that was on is turned off; a refused switch changes nothing
					SmartMuteApplication.putBooleanToPersistentStore("SyncCalendarMode", false);
				
					// Manually trigger calendar sync service here
					Intent calendarSyncIntent = new Intent(mContext, CalendarSyncService.class);
					// DISABLE_SYNC is what this screen sends when sync is switched off, as opposed
					// to the preference-derived mode used when switching on.
					calendarSyncIntent.putExtra("sure_mute_calendar_sync_service_type", SmartMuteApplication.DISABLE_SYNC);
					mContext.startService(calendarSyncIntent);
				}				
				
				// Label and colour follow the final value, which is false after a refused switch.
				setSwitchTextandColor(mSyncCalendarSwitch, isChecked);				
			}
		});
		
		// A new app version clears the opt-out, so the rating dialog can appear again.
		if ( application.versionUpdate(mContext) ) {
			// reset the application rating dialog to allow new ratings to show up
			SmartMuteApplication.putBooleanToPersistentStore("RateAppDialogDoNotShow", false);
		}
		
		// The dialog shows only when the user has not opted out, the application reports it due,
		// and no premium license is installed.
		if (SmartMuteApplication.getBooleanFromPersistentStore("RateAppDialogDoNotShow", false) == false && 
			SmartMuteApplication.dueForDonateThisAppDialog() == true  &&
			application.licenseInstalled("com.normera.muteProPremiumLicense") != true ) {
			DonateAppDialog().show();
		}
		
		// The help tour is shown once, at the first start
		if (SmartMuteApplication.getBooleanFromPersistentStore(SmartMuteApplication.HELP_SCREEN_TOUR, false) == false) {
			SmartMuteApplication.putBooleanToPersistentStore(SmartMuteApplication.HELP_SCREEN_TOUR, true);
			startActivity(new Intent(mContext, HelpScreenSlideActivity.class));
		}
	}
	
	/**
	 * Sync on gives grey text with the on label; sync off gives white text with the off label.
	 */
	private void setSwitchTextandColor(SwitchCompat appSwitch, boolean mode) {		
		if( mode == true ) {		
			appSwitch.setTextColor(getResources().getColor(R.color.Gray35));
			appSwitch.setText(R.string.calendarSyncSwitchOn);
		} else {
			appSwitch.setTextColor(getResources().getColor(R.color.White));			
			appSwitch.setText(R.string.calendarSyncSwitchOff);
		}
	}
	
	/**
	 * Registers the sync receiver and reloads the visible tab, so lists pick up changes made in
	 * the add and edit screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		registerBroadcastReceivers();
		
		refreshTabContent();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume. The receiver is live only while the activity is
		// in front, and each resume creates a new one.
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public boolean isDestroyed() {
		// Close database
		application.smartMuteData.close();
	
		return super.isDestroyed();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		// Dismisses a progress dialog left by an unfinished calendar read. Setting the field to
		// null also makes ReadCalendarTask.onPostExecute skip the selection dialog.
		if( mProgressDialog != null ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;	
		}
		
		// Clean up selected event if there is any
		application.selectedEvent = null;
	}
	
	private BroadcastReceiver broadcastReceiver;
	
	private void registerBroadcastReceivers(){
		
		// A missing status extra reads as 0.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {	
				int status = intent.getIntExtra("sure_mute_calendar_sync_service_status", 0);
				
				// Only the complete status from the sync service triggers a refresh, and only while
				// the calendar tab is visible, because the other tabs do not show events.
				if (status == SmartMuteApplication.CALENDAR_SYNC_SERVICE_COMPLETE) {
					
					// Check if the current tab is on calendar tab, if so refresh
					int tabSelected = tabHost.getCurrentTab();
					if( tabSelected == CALENDAR_TAB ) {
						refreshTabContent();
					}				
				}								
			}
		};
		
		IntentFilter calendarSyncServiceStatusfilter = new IntentFilter("sure_mute_calendar_sync_service_broadcast");
		registerReceiver(broadcastReceiver, calendarSyncServiceStatusfilter);
	}

	/**
	 * Reloads the visible tab. Timer tab: shows the current ringer mode and either the unmute
	 * message or the duration list with the saved choice checked. Calendar tab: uses
	 * refreshMuteEventsList, which may delete or reschedule rows first. Location tab: runs the
	 * mute-locations query. The fab is shown only for the two list tabs.
	 */
	private void refreshTabContent() {
		// Refresh the list based on the current tab selection
		int tabSelected = tabHost.getCurrentTab();
		if( tabSelected == TIMER_TAB ) {
			// timer tab is selected
			int mode = SmartMuteApplication.getRingerMode();
			
			// Silent or vibrate means a mute is on, so the button turns into an unmute button and
			// the duration list is hidden.
			if( mode == AudioManager.RINGER_MODE_SILENT || 
				mode == AudioManager.RINGER_MODE_VIBRATE) {
				
				if( mode == AudioManager.RINGER_MODE_SILENT ) {
					mRingerModeIcon.setImageResource(R.drawable.ic_lock_silent_mode);
				}
				else if( mode == AudioManager.RINGER_MODE_VIBRATE ) {
					mRingerModeIcon.setImageResource(R.drawable.ic_lock_silent_mode_vibrate);
				}
				
				mStartStopButton.setImageResource(R.drawable.ic_jog_dial_sound_on);
				
				// INVISIBLE rather than GONE keeps the space of the list in the layout.
				mLinearLayoutMuteNowSelectionChoiceList.setVisibility(View.INVISIBLE);
				
 				mUnmuteTextViewMessage.setVisibility(View.VISIBLE);
				mUnmuteTextViewMessage.setText(R.string.muteNowBodyMessageSilentMode);
				
			} else {
				
				// Get preference default phone mute mode for quick mute
				int defaultRingerMode = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_muteMode_key, 
						   R.array.phoneModeChoice, SmartMuteApplication.VIBRATE_MODE);
								
				// The button icon previews the mode a mute would apply, read from the mute mode
				// preference with vibrate as default.
				if( defaultRingerMode == SmartMuteApplication.VIBRATE_MODE ) {
					mStartStopButton.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
				}
				else if( defaultRingerMode == SmartMuteApplication.SILENT_MODE ) {
					mStartStopButton.setImageResource(R.drawable.ic_jog_dial_sound_off);
				}
				
				mRingerModeIcon.setImageResource(R.drawable.ic_lock_silent_mode_off);
								
				mLinearLayoutMuteNowSelectionChoiceList.setVisibility(View.VISIBLE);
				// Set previously selected mute now duration		
				mListView.setItemChecked(SmartMuteApplication.getIntFromPersistentStore("SelectedMuteNowDurationPosition", 0), true);
				
				mBodyTextView.setText(R.string.muteNowBodyMessageNormalMode);
				mUnmuteTextViewMessage.setVisibility(View.GONE);
				
				
			}
			
			int choiceListLayoutColor = mLinearLayoutMuteNowSelectionChoiceList.getSolidColor();
			
			mStartStopButton.setBackgroundColor(choiceListLayoutColor);
			mLinearLayoutMuteNowButton.setBackgroundColor(choiceListLayoutColor);
			
			fab.hide();
		}
		else if( tabSelected == CALENDAR_TAB ) {
			// calendar tab is selected
			 mCursor =  refreshMuteEventsList();      
						 
			 // changeCursor puts in the new cursor and closes the one it replaces.
			 mCalendarAdapter.changeCursor(mCursor);
			 mCalendarAdapter.notifyDataSetChanged();
			 
			 fab.show();
		}
		else if( tabSelected == LOCATION_TAB) {
			 // The location list uses the plain query, without the update pass the calendar list
			 // gets.
			 mCursor = application.smartMuteData.queryMuteLocations();
			 mLocationAdapter.changeCursor(mCursor);
			 mLocationAdapter.notifyDataSetChanged();
			 
			 fab.show();
		}	
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
			
		return true;
	}
	
	/**
	 * Sets menu items by tab and debug setting. The upgrade item hides with the premium license or
	 * with both other licenses. Without LocationDebugMode, trace and calendar view stay hidden and
	 * history shows except on the timer tab. With it, the location tab gets trace and history, the
	 * calendar tab gets calendar view and history, and the timer tab gets none of them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
		MenuItem item = menu.findItem(R.id.menuEventHistory); 
		MenuItem viewTrace = menu.findItem(R.id.menuViewTrace);	
		MenuItem viewCalendar = menu.findItem(R.id.menuViewCalendar);
		MenuItem upgradeMenu = menu.findItem(R.id.action_upgrade);
		
		boolean locationLicense = application.licenseInstalled("com.normera.muteProLocationLicense");
		boolean sureMuteLicense = application.licenseInstalled("com.normera.sureMuteLicense");
		
		int currentTab = tabHost.getCurrentTab();
		
		if( application.licenseInstalled("com.normera.muteProPremiumLicense") ||
			(locationLicense && sureMuteLicense) ){
			upgradeMenu.setVisible(false); 
		}
		
		if (SmartMuteApplication.getBooleanFromPersistentStore("LocationDebugMode", false) == false) {					
			
			viewTrace.setVisible(false);	
			viewCalendar.setVisible(false);
			// Remove the event history menu entries from the timer main tab
			if( currentTab == TIMER_TAB ) {
				item.setVisible(false);
			}
			else{
				item.setVisible(true);
			}
		}
		else {
			if( currentTab == LOCATION_TAB ) {
				viewTrace.setVisible(true);
				viewCalendar.setVisible(false);
				item.setVisible(true);
			}
			else if( currentTab == CALENDAR_TAB ) {
				viewCalendar.setVisible(true);
				viewTrace.setVisible(false);
				item.setVisible(true);	
			}
			else if( currentTab == TIMER_TAB ) {
				viewTrace.setVisible(false);	
				viewCalendar.setVisible(false);
				item.setVisible(false);	
			}
		}
				
		return 	super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
	    switch (item.getItemId()) {
	    
	        case R.id.menuSettings:
	        	startActivity(new Intent(this, SmartMutePreference.class));
	            break;
	            
	        case R.id.action_rateThisApp:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.normera.mutepro")));
	        	break;
	        	
	        // With the sureMute license the location license page opens, otherwise the premium
	        // page. A failed start, such as no app for market links, shows the network error
	        // toast.
	        case R.id.action_upgrade:	   
	        	boolean sureMuteLicense = application.licenseInstalled("com.normera.sureMuteLicense");

	        	try {
	        		if( sureMuteLicense ) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.normera.muteProLocationLicense")));
	        		}
	        		else{
	        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.normera.muteProPremiumLicense")));
	        		}
	        	}
	        	
	        	catch (Exception err) {
	        		Toast.makeText(this, getString(R.string.generalNetWorkErrorMessage), Toast.LENGTH_LONG).show();
				}        	
	        	break;
	          
	        case R.id.menuEventHistory:
				 // Time event history is used for the calendar tab, and location event history for
				 // any other tab that shows this entry.
				 if (tabHost.getCurrentTab() == CALENDAR_TAB) {
					 startActivity(new Intent(this, SmartMuteEventActivity.class).putExtra("sure_mute_event_history_type", SmartMuteData.TIME_EVENT));
				 } 
				 else {
					 startActivity(new Intent(this, SmartMuteEventActivity.class).putExtra("sure_mute_event_history_type", SmartMuteData.LOCATION_EVENT));
				 }
				
				this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
				
	        case R.id.menuViewTrace:	     
	        		// Debug trace: pick a day, then view the location data requests recorded for
	        		// it.
	        		selectLocateEventDateChoiceDialog();
	            break;
	            	            
	        case R.id.menuViewCalendar:   // View calendar event
				startActivity(new Intent(this, ViewCalendarEventsActivity.class));
	        	break;
	        	
	        case R.id.action_about:    
				startActivity(new Intent(this, SmartMuteAboutActivity.class));				
	            break;
	            
	        default:
	            break;
	    }
	    		    
	    // Every case falls through to the superclass, and its result is returned.
	    return super.onOptionsItemSelected(item);
	}

 
 /**
  * Builds, without showing, the dialog that offers the premium license. Both buttons store the
  * opt-out when the checkbox is ticked; only Yes opens the store page.
  */
 public Dialog DonateAppDialog() {
	 View donateThisAppShow = getLayoutInflater().inflate(
			 R.layout.rate_this_app, null);
	 
	 // Kept in a field so that both button listeners can read the checkbox state at click time.
	 doNotShowCheckBox = (CheckBox) donateThisAppShow.findViewById(R.id.checkbox);
	 
	 // Below Ice Cream Sandwich the checkbox text is set to GRAY_87.
	 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		 doNotShowCheckBox.setTextColor(SmartMuteApplication.GRAY_87);
	 } 

		    
	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 builder.setView(donateThisAppShow)
	   .setTitle(R.string.donate_this_app_title)
	   .setMessage(R.string.donate_this_app_instructions)
	   .setPositiveButton(R.string.yes,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			        if (doNotShowCheckBox.isChecked()) {
						SmartMuteApplication.putBooleanToPersistentStore("RateAppDialogDoNotShow", true);
			        }
			    	try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.normera.muteProPremiumLicense")));
			    	}
			    	
			    	catch (Exception err) {
						Toast.makeText(MainActivity.this, getString(R.string.generalNetWorkErrorMessage), 
								Toast.LENGTH_LONG).show();
					} 
			    }
			})
	   .setNegativeButton(R.string.skip,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			        if (doNotShowCheckBox.isChecked()) {
						SmartMuteApplication.putBooleanToPersistentStore("RateAppDialogDoNotShow", true);
			        }
			    }
			});
	 return builder.create();
 }
 
 /**
  * Asks whether to add an entry by hand or to import from calendars. selectedAddAction is reset
  * before showing because item 0 is preselected and the field is written only on clicks. A click
  * stores the raw item index, so the choice array order must follow the SUREMUTE_CHOICE constants.
  * The stored choice then steers ReadCalendarTask and syncCalendarEvents.
  */
 void addSingleChoiceDialog() {
		selectedAddAction = SmartMuteApplication.SUREMUTE_CHOICE_MANUAL;
		String[] choiceList = this.getResources().getStringArray(R.array.dialogAddTimeEventChoice);
		
		int dialogTitle = R.string.dialogAddChoiceTitle;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setIcon(R.drawable.alert_dialog_icon)
			   .setTitle(dialogTitle)
			   .setSingleChoiceItems(choiceList, 0, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) {		            	
		            	   selectedAddAction = whichButton;	
		               }
		       })
		       .setPositiveButton(R.string.buttonDialogOKTitle, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) {
				       
				       // Manual opens the add screen; any other choice reads calendars in the
				       // background and ends in CalendarSingleChoiceDialog.
				       if( selectedAddAction == SmartMuteApplication.SUREMUTE_CHOICE_MANUAL ) {
				    	   startActivity( new Intent(mContext, SmartMuteAddActivity.class) );
				   			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				       }
				       else {
				    	   // read calendar events for import
				    	   new ReadCalendarTask(mContext).execute(); 
				       }
			       }
		       })
		       .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) {
			    	   dialog.dismiss();
			       }
		       });
		
		AlertDialog dialog = builder.create();
	    dialog.show();
	    
		mDialogPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
 }

	/**
	 * Walks every mute entry before the calendar list is drawn and brings stale rows up to date.
	 * Inactive one-time events whose trigger has passed are deleted when the auto-delete
	 * preference is on, which is the default. Inactive repeating events get their next trigger
	 * recomputed and stored when it changed. Active repeating events whose current window has
	 * ended are scheduled again. Any write sets dirty and forces a fresh query, since the walked
	 * cursor still holds the old values.
	 */
	Cursor refreshMuteEventsList(){
    	int tempRowID = 0;
    	Cursor cursor = application.smartMuteData.query();
        boolean dirty = false;
        Calendar currentTime =  Calendar.getInstance();
        
        while( cursor.moveToNext() ) {
        	
            tempRowID =  cursor.getInt(cursor.getColumnIndex("_id"));
            
            boolean status = false;
    		if( cursor.getInt(cursor.getColumnIndex("active")) ==SmartMuteApplication.SMART_MUTE_ON )
    			status = true;
    		else
    			status = false;

    		
    		TimeZone tz = TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndex("timezone")));
    		int repeatValue = cursor.getInt(cursor.getColumnIndex("repeat_mode"));
    		String rRule = cursor.getString(cursor.getColumnIndex("event_rrule"));
    		int availabilityStatus = cursor.getInt(cursor.getColumnIndex("reserve_1"));
    		
        	if ( status == false ) {
	    		// Inactive rows either expire (one-time) or get their shown next trigger refreshed
	    		// (repeating); no alarm is set for them.
	    		if( repeatValue == SmartMuteApplication.ONE_TIME_EVENT ) {
	    			
	    			if (SmartMuteApplication.getPreferenceCheckBoxStatus(
							mContext.getString(R.string.preference_autoDelete_key), true) == true) {
	    			    
	    				long dateTime =  cursor.getLong(cursor.getColumnIndex("next_trigger_time"));
	    				
	    				Calendar start = Calendar.getInstance(tz);
	    				start.setTimeInMillis(dateTime);
	    				
	    				// before() compares instants, so the zone given to start does not change
	    				// the result.
	    				if( start.before( currentTime ) ) {
	    					application.smartMuteData.deleteSmartMuteEntry(tempRowID, "mute_entries");			
	    					dirty = true;
	    				}
	    			}	    			
	    		}
	    		else {
	    			// Recompute the next trigger time of an inactive repeating event
	    			long start =  cursor.getLong(cursor.getColumnIndex("start_time"));
	    			
	    			Calendar startTime = Calendar.getInstance(tz);
	    			startTime.setTimeInMillis(start);
	    			
	    			long end =  cursor.getLong(cursor.getColumnIndex("end_time"));
	    			Calendar endTime = (Calendar)startTime.clone();
	    			endTime.setTimeInMillis(end);
	    			
	    			Calendar repeatUntil = null;
	    			long repeatTime = cursor.getLong(cursor.getColumnIndex("repeat_until"));
	    			
	    			// A stored repeat_until of 0 means no end and is passed on as null.
	    			if( repeatTime != 0) {
	    				repeatUntil = Calendar.getInstance(tz);
	    				repeatUntil.setTimeInMillis(repeatTime);
	    			}
	    			
	    			// Here the call passes GET_NEXT_ALARM_SCHEDULE_INFO and ringer mode 0, and
	    			// only its returned time is used; a null result leaves the row unchanged.
	    			Calendar triggerTime = application.alarmManager(mContext, tempRowID, startTime, endTime, repeatUntil, 0, tz, repeatValue, rRule, availabilityStatus, SmartMuteApplication.DO_NOT_DISPLAY_TARGET_TIME_TOAST, SmartMuteApplication.GET_NEXT_ALARM_SCHEDULE_INFO);
	    			
	    			if( triggerTime != null ) {
	    				long triggerTimeFromDB = cursor.getLong(cursor.getColumnIndex("next_trigger_time"));
	    				long nextTriggerTime = triggerTime.getTimeInMillis();
	    				
	    				// Only a changed time is written, so an unchanged list does not cause the
	    				// second query.
	    				if( nextTriggerTime != triggerTimeFromDB ) {
	    					application.smartMuteData.updateSmartMuteNextTriggerTime(tempRowID, nextTriggerTime);
	    					dirty = true;
	    				}
	    			}
	    		}
        	}
    		else {
    				
    				// Active one-time events are left alone; only repeating ones can need a new
    				// alarm here.
    				if( repeatValue != SmartMuteApplication.ONE_TIME_EVENT ) {
    					
        				long start =  cursor.getLong(cursor.getColumnIndex("start_time"));
        				
        				Calendar startTime = Calendar.getInstance(tz);
        				startTime.setTimeInMillis(start);
        				
        				long end =  cursor.getLong(cursor.getColumnIndex("end_time"));       				
        				Calendar endTime = (Calendar)startTime.clone();
        				endTime.setTimeInMillis(end);
        				
        				Calendar repeatUntil = null;
        				long repeatTime = cursor.getLong(cursor.getColumnIndex("repeat_until"));
        				
        				if( repeatTime != 0) {
        					repeatUntil = Calendar.getInstance(tz);
        					repeatUntil.setTimeInMillis(repeatTime);
        				}
        				       				
	        			long dateTime =  cursor.getLong(cursor.getColumnIndex("next_trigger_time"));
	        			
	    				Calendar triggerTime = Calendar.getInstance(tz);
	    				// End of the current occurrence: next trigger plus the event length. With
	    				// start_time 09:00, end_time 10:30 and a next trigger of 09:00 today, the
	    				// window ends at 10:30 today, and only after that is the next alarm set.
	    				triggerTime.setTimeInMillis(dateTime + end - start);
	    				
	    				if( triggerTime.before( currentTime ) ){
	    					
    						int mode = cursor.getInt(cursor.getColumnIndex("ringerMode"));   					
	        	    	
	    			    	// Set alarm manager to do the trick
	    					Calendar scheduledTime = application.alarmManager(mContext, tempRowID, startTime, endTime, repeatUntil, mode, tz, repeatValue, rRule, availabilityStatus, SmartMuteApplication.DO_NOT_DISPLAY_TARGET_TIME_TOAST, SmartMuteApplication.SET_NEXT_ALARM);
	    					
	        		        // A non-null time means the next alarm was set, and the row is marked
	        		        // AUTO_SCHEDULE.
	        		        if( scheduledTime != null ) {   
	        		        	application.smartMuteData.updateSmartMuteAutoScheduleSatus(tempRowID, SmartMuteData.AUTO_SCHEDULE);
	        		        	dirty = true;
	        		        }
	    				}	    					    				
    				}
    		}
        }
	                
        // The walked cursor is closed and replaced only after a write; otherwise it is returned as
        // it is.
        if( dirty == true ) {	
        	cursor.close();
        	cursor = application.smartMuteData.query();
        }
	        
	    return cursor;
	}
	
	// Location services 
	private void setUpLocationClientConnection(int action){
 		// Builds a new client with the location and activity recognition APIs for each request,
 		// with this activity as both listeners. When servicesConnected reports false, nothing is
 		// built and neither callback runs. The action is stored so the callbacks know which work
 		// to do.
 		if (SmartMuteApplication.servicesConnected(mContext, this)) {

			// Create a new google api client
			mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addApi(LocationServices.API)
				.addApi(ActivityRecognition.API)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .build();
			 
			// Connect the client. 
			mGoogleApiClient.connect();
			
			// remember the action to run once connected
			mConnectionAction = action;
 		}
	}
	
	/**
	 * With a resolution, Google Play services is asked to show its fix screen, and the result
	 * returns under CONNECTION_FAILURE_RESOLUTION_REQUEST. Without one, the error text is shown,
	 * rows of a failed import are removed and the client is disconnected.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		/*
		 * Google Play services can resolve some errors it detects.
		 * If the error has a resolution, try sending an Intent to
		 * start a Google Play services activity that can resolve
		 * error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, SmartMuteApplication.CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			/*
			 * If no resolution is available, display an error message
			 */
			// Get the error code
			int errorCode = connectionResult.getErrorCode();
			// Get the error string from Google Play services
			
			String connectionFailureMessage = GooglePlayServicesUtil.getErrorString(errorCode);
			Toast.makeText(this, connectionFailureMessage, Toast.LENGTH_LONG).show();
			
			// If the proximity geofence creation failure occurs, need to alert the exception and
			// remove existing created geofence entries
			if( mConnectionAction == IMPORT_LOCATION
					&& mGeofenceImportList != null && mGeofenceImportList.size() > 0) {
				// clean up existing geofence entries since adding them failed
				for( int geoFenceIndex = 0; geoFenceIndex < mGeofenceImportList.size(); geoFenceIndex++ ) {
					// Each listed id is deleted from the location table.
					long locationFenceID = mGeofenceImportList.get(geoFenceIndex);
					application.smartMuteData.deleteSmartMuteEntry(locationFenceID,
							"sure_mute_location");
				}
			}			
			disconnectClients();
		}
	}
	
	/**
	 * Runs the geofence work chosen by mConnectionAction for the row in mGeoFenceID. A delete, or
	 * turning off an active location, removes the fence first; the row is deleted or set to 0 only
	 * in the success callback. Turning on an inactive location marks the row active and registers
	 * fences through registerGeoFence, setting the row back to 0 if that fails.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {		
		
		// retrieve the location id for which the proximity geo fence is to be changed
		int id = mGeoFenceID;
		

		// If the row is missing, nothing happens and the client stays connected.
		Cursor cursor = application.smartMuteData.queryLocation(id);
		
		if (cursor != null && cursor.getCount() != 0) {
			int status = cursor.getInt(cursor.getColumnIndex("geofence_status"));
			cursor.close();
			SmartMuteData.closeLocationRowDB();  // close cursor and database
			
			// A delete removes the fence whether or not the location is active; a turn-off applies
			// only when the status is 1.
			if( (mConnectionAction == CHANGE_LOCATION_AUTO_MUTE_STATUS && status == 1) ||
				(mConnectionAction == DELETE_LOCATION )) {
				// Set up call back listener for proximity geo fence removal
				
				ArrayList<String> geofenceList = new ArrayList<String>();
				// The fence to remove is named by the row id in string form.
				geofenceList.add(String.valueOf(id)); 
				PendingResult<Status> result = 
						LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, geofenceList);
				
				result.setResultCallback(new ResultCallback<Status>(){
					
					@Override
					public void onResult(Status status) {
						
						// Only after the removal is confirmed is the row deleted or set to status
						// 0; on failure the row keeps its previous state.
						if (status.isSuccess()) {						
							if( mConnectionAction == DELETE_LOCATION ) {
								application.smartMuteData.deleteSmartMuteEntry(mGeoFenceID, 
										"sure_mute_location");

								Toast.makeText(MainActivity.this, getString(R.string.muteLocationDeletedMessage), Toast.LENGTH_LONG).show();
							}	
							else if( mConnectionAction == CHANGE_LOCATION_AUTO_MUTE_STATUS ) {
								application.smartMuteData.updateSmartMuteLocationStatus(mGeoFenceID, 0); 

								Toast.makeText(MainActivity.this, 
										getString(R.string.geoFenceSuspended), Toast.LENGTH_LONG).show();
							}  					
							
							// Request tracking from google play
							SmartMuteApplication.requestLocationUpdate(mContext, mGoogleApiClient);
							
							// Stop activity recognition when no mute location is active
							if( SmartMuteApplication.numberOfActiveMuteLocations(application) == 0 ) {
								SmartMuteApplication.stopActivityRecognitionUpdate(mContext, mGoogleApiClient);
							}
							else {
								disconnectClients();	
							}
						} 
						else {
							int statusCode = status.getStatusCode();
							String errorString = null;
							
							// GEOFENCE_NOT_AVAILABLE gets its own message. Other codes are
							// formatted into a generic status-change error.
							if( statusCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ) {
								errorString = getString(R.string.geoFenceAdd_code1000_error_msg);			
							}
							else {
								errorString = String.format(getString(R.string.geoFenceStatusChangeError), statusCode);	
							}
							
							Toast.makeText(MainActivity.this, errorString, Toast.LENGTH_LONG).show();
							
							disconnectClients();
						}
						
						// The list is reloaded after success or failure, so a deletion or status
						// change shows at once.
						refreshTabContent();
					}
				});
				
				// With a single active mute location, also remove the geofences registered with the pending intent
				if( status == 1 && SmartMuteApplication.numberOfActiveMuteLocations(application) == 1 ) {				
					
					// removeGeofences with a PendingIntent drops every fence registered with an
					// equal PendingIntent, here the service intent for LocationActivityClient with
					// request code 0.
					Intent intent = new Intent(mContext, LocationActivityClient.class);
					PendingIntent callbackIntent = 
							PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// remove all geofences registered with the call back intent
					LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, callbackIntent);			
				}	
			} 
			else if( mConnectionAction == CHANGE_LOCATION_AUTO_MUTE_STATUS && status == 0 ) {
				// The row is marked active before registerGeoFence is called, and the failure
				// branch sets it back to 0.
				application.smartMuteData.updateSmartMuteLocationStatus(mGeoFenceID, 1);			
				
				// re-enable existing mute location from the database to be added into the Google play geofence service
				PendingResult<Status> result = 
						SmartMuteApplication.registerGeoFence(mContext, application, mGoogleApiClient);
				
				result.setResultCallback(new ResultCallback<Status>() {
					
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							Toast.makeText(MainActivity.this, 
									getString(R.string.geoFenceResumed), Toast.LENGTH_LONG).show();
							refreshTabContent();
						} else {
							if (mConnectionAction == CHANGE_LOCATION_AUTO_MUTE_STATUS) { 
								// revert back to status off because adding the geofence failed
								application.smartMuteData.updateSmartMuteLocationStatus(mGeoFenceID, 0);
							}
	
							int statusCode = status.getStatusCode();
							String errorString = null;
							
							if( statusCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ) {
								errorString = getString(R.string.geoFenceAdd_code1000_error_msg);			
							}
							else {
								errorString = String.format(getString(R.string.geoFenceStatusChangeError), statusCode);	
							}
							
							Toast.makeText(MainActivity.this, errorString, Toast.LENGTH_LONG).show();
						}
						// The client is disconnected after either outcome of the re-registration.
						disconnectClients();
					}
				});
			}
		}
	}
		
	private void disconnectClients(){
		mGoogleApiClient.disconnect();
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	/**
	 * Managed dialogs are created once per id, and later showDialog calls reuse them. That is why
	 * the per-entry title is set in onPrepareDialog rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
				   
		switch(id) {
		
		   // This case must equal the id passed to showDialog by the long-click listeners.
		   case DIALOG_YES_NO_MESSAGE:
			   // This title is replaced by onPrepareDialog before each showing.
			   dialog = new AlertDialog.Builder(this)
		       .setTitle("t")
			       .setIcon(R.drawable.alert_dialog_icon)
		       .setPositiveButton(R.string.buttonDialogOKTitle, new DeleteAlertDialogOnClickListener(mContext, OK))
		       .setNegativeButton(R.string.buttonCancel, new DeleteAlertDialogOnClickListener(mContext, CANCEL))
		       .create();
		    break;
		  
		   default:
		    dialog = null;
		}
				
		return dialog;
	}
	
	// onPrepareDialog is called before the dialog shows up
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
				
		// Builds the title from the row parked in application.selectedEvent: the event_name column
		// and the event message on the calendar tab, or the name column and the location message
		// on the location tab.
		switch(id) {			
			case DIALOG_YES_NO_MESSAGE:
				String eventName ="";
				Cursor cursor = application.selectedEvent;
				String columnName = "event_name"; 
				String message = getString(R.string.deleteMuteEventDialogTitle);
				
				if (tabHost.getCurrentTab() == LOCATION_TAB) {
					columnName = "name"; 
					message = getString(R.string.deleteMuteLocationDialogTitle);
				}
				
				// Retrieve the name of the selected entry
				if( cursor != null )			
					eventName = cursor.getString(cursor.getColumnIndex(columnName));
				
				// A 50-character name keeps its first 34 characters; a null cursor leaves the name
				// empty.
				if( eventName.length() > 35)
					eventName = eventName.substring(0, 34);
				
				message = String.format(message, eventName);				
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setTitle(message);
				break;
		}
	}
	
	// Shows the read calendar events for selection and import
	void CalendarSingleChoiceDialog(Context context) {		
		 
		 // Shows imported calendar events as checkable rows. The array holds only empty strings,
		 // so it just sets the row count. getView takes the title, description, time key and
		 // selected flag from mCalendarEventList by position, and checkbox changes write the flag
		 // back into those maps, which the Import button then collects.
		 String textArray[] = new String[mCalendarEventList.size()];
		 
		 for( int i =0; i < textArray.length; i++ )
			 textArray[i] ="";
		
		 ListAdapter adapter = new ArrayAdapter<String>(context, R.layout.calendar_event_row,
				 textArray )	
		    {
			  
			 								
				class ViewHolder{
					 TextView title;
					 TextView description;	 
					 TextView time;				 
					 CheckBox eventImport;
				}	

				
				// Shared across getView calls; it holds the holder of whichever row view is being
				// bound at the moment.
				ViewHolder holder;
				
				// Number of rows in the database when the dialog opens, taken once and used in the
				// selection limit check.
				int numberOfEventsInDB = application.smartMuteData.getIDArray(0).size();
				
				// Counts the maps whose CalendarEventSelected flag is true. Every map needs that
				// flag as a Boolean, or the unboxing fails.
				public int totalNumberSelectedForImport( ) {					
					int totalNumberForImport = 0;
					for(int i= 0; i <mCalendarEventList.size(); i++ ) {					
						HashMap<String, Object> map = mCalendarEventList.get(i);
						boolean eventFlagSelected = ((Boolean)map.get("CalendarEventSelected")).booleanValue();
						
						if( eventFlagSelected ) {
							++totalNumberForImport;
						}
					}

					return totalNumberForImport;
				}

				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					LayoutInflater inflater= (LayoutInflater)getApplicationContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					if (convertView == null) {
						
					    convertView = inflater.inflate(R.layout.calendar_event_row, null);					    
				        
				        // Only the pressed state has a drawable, so the row shows colour only
				        // while it is pressed.
				        StateListDrawable drawable = new StateListDrawable();
				        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(SmartMuteApplication.STEEL_BLUE));
				        
				        convertView.setBackgroundDrawable(drawable);
						   holder = new ViewHolder();
						   holder.title = (TextView) convertView.findViewById(R.id.textViewCalendarEventTitle);
						   holder.description = (TextView) convertView.findViewById(R.id.textViewCalendarEventDescription);
						   holder.time = (TextView) convertView.findViewById(R.id.textViewCalendarEventSmartMuteTime);
						   holder.eventImport = (CheckBox) convertView.findViewById(R.id.checkBoxCalendarEventSelected);
						   holder.eventImport.setChecked(false);
						   
						   // The whole row is clickable, and a click toggles its checkbox.
						   convertView.setClickable(true);
						   	   
						   convertView.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
									TextView time_column = (TextView) v.findViewById(R.id.textViewCalendarEventSmartMuteTime);
									// Rows are matched to their map through the time text, which
									// getView fills from CalendarEventStartTimeKey; the first map
									// with an equal key is updated.
									String time_key = (String) time_column.getText();
									boolean isChecked;
		
									// Toggle the check box with the touch on the row
									CheckBox importCheckBox = (CheckBox) v.findViewById(R.id.checkBoxCalendarEventSelected);
									

									if (importCheckBox.isChecked()) {
										importCheckBox.setChecked(false);
										isChecked = false;
									} else {
										importCheckBox.setChecked(true);
										isChecked = true;
									}	
									
									for(int i= 0; i <mCalendarEventList.size(); i++ ) {
										HashMap<String, Object> map = mCalendarEventList.get(i);
										String token = (String) map.get("CalendarEventStartTimeKey");
										
										if (token.equals(time_key)) {
											map.put("CalendarEventSelected", isChecked );
											
											// Without either license, selecting beyond a total of
											// 2 together with existing rows shows a warning but
											// still records the choice. For example, 1 row in the
											// database plus 2 selected gives 3, which is over 2.
											if( application.licenseInstalled("com.normera.muteProPremiumLicense") != true && 
												application.licenseInstalled("com.normera.sureMuteLicense") != true && 											
												(totalNumberSelectedForImport() + numberOfEventsInDB > 2)) {
												Toast.makeText(MainActivity.this, 
													getString(R.string.maxSelectionMessage), Toast.LENGTH_LONG).show();
													
											}												
											break;
										}
									}
								}
								   
							});
	
							 // Checking from a row click or from getView also lands here, writing
							 // the same flag again for that row's key.
							 holder.eventImport.setOnCheckedChangeListener(new 
							 CompoundButton.OnCheckedChangeListener() {
							 		
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									View curView = (View) buttonView.getParent();
									TextView time_column = (TextView) curView.findViewById(R.id.textViewCalendarEventSmartMuteTime);
									String time_key = (String) time_column.getText();
									
									for(int i= 0; i <mCalendarEventList.size(); i++ ) {
										HashMap<String, Object> map = mCalendarEventList.get(i);
										String token = (String) map.get("CalendarEventStartTimeKey");
										
										
										if (token.equals(time_key)) {
											map.put("CalendarEventSelected", isChecked );
		
											if( application.licenseInstalled("com.normera.muteProPremiumLicense") != true &&
												application.licenseInstalled("com.normera.sureMuteLicense") != true &&
												(totalNumberSelectedForImport() + numberOfEventsInDB > 2)	) {													
												
												Toast.makeText(MainActivity.this, 
													getString(R.string.maxSelectionMessage), Toast.LENGTH_LONG).show();										
											}	
											
											break;
										}
									}
								}
							});
							 								   
						    convertView.setTag(holder);
					} else {
						 
						   holder = (ViewHolder) convertView.getTag();			   
					}
					
					// Binds the row from the map at this position; a recycled view gets every
					// field set again.
					HashMap<String, Object> map = mCalendarEventList.get(position);
					String eventName = (String) map.get("CalendarEventTitle");
					
					// Titles over 40 characters keep the first 39.
					if( eventName.length() > 40) {
						eventName = eventName.substring(0, 39);
					}
					
					holder.title.setText(eventName);
					holder.title.setTextColor(DARK_SLATE_BLUE);    
					
					String description = (String) map.get("CalendarEventDescription");			
	
					if( description != null) {
						
						// More than 149 characters keep 149 and gain an ellipsis, 152 in all. A
						// non-empty description gets a trailing newline, and a null one is set as
						// null.
						if( description.length() > 149) {
							description = description.substring(0, 149);
							description += "...";
						}
								 
						if (description.length() > 0)	 			
							description += "\n";
					}
	
					holder.description.setText(description);
					holder.description.setTextColor(Color.BLACK);			
					// The time text is set before the check state below, so the checked-change
					// listener that setChecked triggers finds this row's key and not the old key
					// of a recycled view.
					holder.time.setText((String) map.get("CalendarEventStartTimeKey"));
					holder.time.setTextColor(Color.BLACK);								
					// Turn on the mark if it has been explicitly checked
					holder.eventImport.setChecked( ((Boolean)map.get("CalendarEventSelected")).booleanValue() );
										
					return convertView;
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialogCalendarSingleChoiceTitle));
			// Clicks on list items do nothing at dialog level; the row views handle their own
			// clicks.
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
				}
			});
			
			 builder.setPositiveButton(R.string.buttonDialogImportTitle, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) {
			    	    // Collects the maps whose flag is set; an empty selection only shows a
			    	    // toast.
			    	    int eventSize = mCalendarEventList.size();
			    	    List<HashMap<String, Object>> calendarEventSelectionList = 
						 		new ArrayList<HashMap<String, Object>>();
			    	    
					    for(int i =0; i < eventSize; i++ ) {
							
					    	HashMap<String, Object> map = mCalendarEventList.get(i);
							boolean eventFlagSelected = ((Boolean)map.get("CalendarEventSelected")).booleanValue();
							 
							if( eventFlagSelected ) {
								calendarEventSelectionList.add(map);
							}
					    }
						 		    	
					    if( calendarEventSelectionList.size() == 0 ) {
					    	Toast.makeText(MainActivity.this, getString(R.string.noSelectionMessage), Toast.LENGTH_LONG).show();
					    }
					    else {						    	
					    	
					    	// A false result is reported as duplicated events; on success the
					    	// calendar list reloads.
					    	boolean status = application.syncCalendarEvents(mContext, calendarEventSelectionList, selectedAddAction);
					    	if (status ) {
					    		refreshTabContent();
					    	}
					    	else {
					    		Toast.makeText(MainActivity.this, getString(R.string.duplicatedEvents), Toast.LENGTH_LONG).show();
					    	}
					    	
					       }  
			     }
			 });
			 
			 // Capture user cancel action
			 builder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) {
			    	   dialog.dismiss();
			       }
		       });
			 
			 builder.create().show();		 
	}
	
	/**
	 * Toggles quick mute. When the ringer is not normal, it restores normal and cancels the
	 * pending restore alarm. Otherwise it applies the preferred mute mode and sets an RTC_WAKEUP
	 * alarm to restore the ringer after the chosen time. The tab is refreshed in both cases.
	 */
	public void onStartStop(View view) {		
		
		if( SmartMuteApplication.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ) {		
			SmartMuteApplication.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			// Built with the same request code and target as the alarm set below. PendingIntent
			// matching ignores extras, so this finds that alarm even without the mute_now extra.
			PendingIntent trigger = PendingIntent.getBroadcast(mContext, SmartMuteApplication.MUTE_NOW_REQUEST_ID, new Intent(mContext, OneShotReceiverRestore.class),
					0);
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(trigger);
			
			// Both active flags are cleared, since the ringer is back to normal whatever mute had
			// been set.
			SmartMuteApplication.putBooleanToPersistentStore("LocationMuteEventActive", false);
			SmartMuteApplication.putBooleanToPersistentStore("TimeMuteEventActive", false);
			
			Toast.makeText(
					this,
					mContext.getString(
							R.string.muteNowCancelled),
					Toast.LENGTH_LONG).show();			
		}
		else{
					
			// Default of 15 minutes in milliseconds, 15 × 60000 = 900000; a stored position
			// outside 0 to 15 keeps it.
			int duration = 15*60000; 
			
			// Fetch (millisecond) mute now time length from the selection list 
			int position = SmartMuteApplication.getIntFromPersistentStore("SelectedMuteNowDurationPosition", 0);
			
	    	switch(position){
	    		case 0: duration = 15*60000;
		    			break;
		    			
	    		case 1: duration = 30*60000;
		    			break;
		    			
	    		case 2: duration = 45*60000;
		    			break;
		    			
	    		case 3: duration = 60*60000;
		    			break;
		    			
	    		// Example: position 4 gives 75 × 60000 = 4500000 ms. The largest value, 720 ×
	    		// 60000 = 43200000, fits well within an int.
	    		case 4: duration = 75*60000;
		    			break;
		    			
	    		case 5: duration = 90*60000;
		    			break;
		    			
	    		case 6: duration = 105*60000;
		    			break;
		    			
	    		case 7: duration = 120*60000;
		    			break;
		    			
	    		case 8: duration = 150*60000;
		    			break;
		    			
	    		case 9: duration = 180*60000;
		    			break;
		    			
	    		case 10: duration = 240*60000;
		    			break;
		    			
	    		case 11: duration = 300*60000;
		    			break;
		    			
	    		case 12: duration = 360*60000;
		    			break;
		    			
	    		case 13: duration = 480*60000;
		    			break;
		    			
	    		case 14: duration = 600*60000;
		    			break;
		    			
	    		case 15: duration = 720*60000;
		    			break;
	    	}
			
			// Mute mode from the preference, vibrate by default; the toast below calls every mode
			// other than silent vibrate.
			int mode = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_muteMode_key, 
												   R.array.phoneModeChoice, SmartMuteApplication.VIBRATE_MODE);
			
			// Fetch preference setup information for phone muted mode
			SmartMuteApplication.setRingerMode(mode);
			
			// Set alarm manager to restore the phone mode after time has expired
			AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		    Intent intent = new Intent(mContext, OneShotReceiverRestore.class);
		    // Extra data for count down timer trigger
		    intent.putExtra("com.normera.mutepro.mute_now", true);
		    // The request code MUTE_NOW_REQUEST_ID and the OneShotReceiverRestore target must
		    // stay identical to the ones used to cancel in the unmute branch above. Otherwise
		    // cancel() would not find this alarm, and the restore would still fire after the user
		    // unmuted. FLAG_CANCEL_CURRENT drops any earlier mute-now PendingIntent, so starting a
		    // new mute replaces the previous timer rather than adding a second one.
		    PendingIntent callbackIntent = PendingIntent.getBroadcast(mContext, SmartMuteApplication.MUTE_NOW_REQUEST_ID,
		                              intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    	
		    // The restore fires at the current time plus the duration, waking the device if
		    // needed.
		    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration,
		                   callbackIntent);
	
		    // Marks a time mute as active; the unmute branch clears this flag.
		    SmartMuteApplication.putBooleanToPersistentStore("TimeMuteEventActive", true);
		     
	    	String phoneMode = "";	   
		    if( mode == SmartMuteApplication.SILENT_MODE) {
		    	phoneMode = getString(R.string.silentMode);    	
		    }
		    else {
		    	phoneMode = getString(R.string.vibrateMode);
		    }
	    	
		    
     	    Toast.makeText(
					this,
					String.format(getString(R.string.setMuteNowMessage), 
												phoneMode, 
												SmartMuteApplication.timeToTriggerText(mContext, duration)),
					Toast.LENGTH_LONG).show();	    	    	
		}
		
		refreshTabContent();
	}
	
	/**
	 * Debug view: lists the distinct days of location debug events and opens the event history for
	 * the chosen day. When there are no such events, no dialog is shown.
	 */
	void selectLocateEventDateChoiceDialog() {
		String[] choiceList = null;		
		mDatesChoice = getLocationEventsDates();
		// Reset on each call to match the preselected first item.
		mDateSelection = 0;
		
		if( mDatesChoice != null) {
			choiceList = getLocationEventsDateString(mDatesChoice);

			int dialogTitle = R.string.viewLocationDataRequestsTitle;
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			builder.setIcon(R.drawable.alert_dialog_icon)
				   .setTitle(dialogTitle)
				   .setSingleChoiceItems(choiceList, 0, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int whichButton) {		            	
			            	   mDateSelection = whichButton;		            	   		            	 
			               }
			       })
			       .setPositiveButton(R.string.buttonDialogOKTitle, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int whichButton) {
					       // Show the location data requests of the selected date
					       Intent eventHistoryIntent = new Intent(mContext, SmartMuteEventActivity.class);
					       // Passes the timestamp kept for the chosen day, which is the first
					       // event of that day in cursor order.
					       eventHistoryIntent.putExtra("sure_mute_event_history_type", SmartMuteData.LOCATION_DEBUG_EVENT);
					       eventHistoryIntent.putExtra("com.normera.mutepro.location_data_request_timestamp",
					    		   						mDatesChoice[mDateSelection].getTime());
					       startActivity(eventHistoryIntent);
				       }
			       })
			       .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int whichButton) {
				    	   dialog.dismiss();
				       }
			       });
			 builder.create().show(); 
		}
	}
   
	/**
	 * Returns null when there is no location event history, and the caller then skips the dialog.
	 * Otherwise it returns one date for each run of cursor rows that share a calendar date.
	 */
	private Date[] getLocationEventsDates() {
		
		ArrayList<Date> dateList = new ArrayList<Date>();
	    Cursor cursor = application.smartMuteData.getMuteEvents(SmartMuteData.LOCATION_DEBUG_EVENT);
		          
		Date[] dateArray = null;
		     
	    // An empty history closes the cursor and its database before returning.
	    if ( cursor.getCount() == 0 ) {
	    	cursor.close();
	    	SmartMuteData.closeMuteEventsHistoryDB();
			return dateArray;
	    }
	       
	    long timeStampInMiliseconds = 0;
		// Starts at the epoch, so the first row is kept unless it falls on the same local day as
		// the epoch.
		Date date = new Date(0);	
			 
		while( cursor.moveToNext()) {
			timeStampInMiliseconds = cursor.getLong(cursor.getColumnIndex("trigger_time"));
			Date temp = new Date(timeStampInMiliseconds);
			 
			// A date is kept when its day of the month, month or year differs from the last kept one.
			if( (temp.getDate() != date.getDate()) ||
					(temp.getMonth() != date.getMonth()) || (temp.getYear() != date.getYear()) ) { 
					dateList.add(temp);											
					date = temp;
			}
		}	
	
		cursor.close();
		SmartMuteData.closeMuteEventsHistoryDB();
	
		//Save date time stamps to date array
		dateArray = new Date[dateList.size()];
	
		for (int i = 0; i < dateList.size(); i++) {
			dateArray[i] = dateList.get(i);
		}

		return dateArray;
	}
    
	private String[] getLocationEventsDateString(Date[] date) {
		
		String[] dateString = new String[date.length];
		// Locale.US keeps day and month names in English whatever the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy", Locale.US);
		for (int i = 0; i < date.length; i++) {
			dateString[i] = sdf.format(date[i]);
		}
		
		return dateString;
	}
	
	/**
	 * Reads events from every calendar off the UI thread while a progress dialog shows.
	 * onPreExecute, on the UI thread, gets one event cursor per calendar and counts rows to size
	 * the progress steps. doInBackground turns each row into an import map through
	 * processImportEvent, keeps the non-null ones and closes the cursors. onPostExecute then opens
	 * the selection dialog.
	 */
	private class ReadCalendarTask extends AsyncTask<Void, Integer, Void>{

	  private Handler mProgressHandler;
	  /**
	   * Progress is counted in steps out of 100, not in events.
	   */
	  private static final int MAX_PROGRESS= 100;
	  private int totalEventCount = 0;
	  /**
	   * Set by the Cancel button; onPostExecute shows nothing when it is set.
	   */
	  private boolean abort = false;
	  List<HashMap<String, Object>> mCalendarList;
	  /**
	   * Events per progress step: 1 for up to 100 events, otherwise the total divided by 100 with
	   * integer division. With 1000 events the step is 10, so every tenth event moves the bar.
	   */
	  private int eventsCount4ProgressUpdate = 1;
	  Context mContext;
	  
	  public ReadCalendarTask(Context context){
		  mContext = context;
	  }
	  
	  @Override
	  protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		   
		    // A null dialog means onDestroy already dismissed it, so nothing more is shown.
		    if(mProgressDialog != null){
		      // Remove the display
		      mProgressDialog.dismiss();
		      mProgressDialog = null;

		      if( abort == false ) {
				if( mCalendarEventList.size() > 0 ) {
					CalendarSingleChoiceDialog(mContext);
				}
				else {
					Toast.makeText(MainActivity.this, getString(R.string.noCalendarEvents), Toast.LENGTH_LONG).show();
				}
		      }
		    }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cursors are opened here on the UI thread and read in doInBackground.
			mCalendarList = SmartMuteApplication.getCalendarProviders(mContext,
					  SmartMuteApplication.GET_CALENDAR_EVENTS);
			
			for( int i = 0; i < mCalendarList.size(); i++) { 			
				HashMap<String, Object> map = mCalendarList.get(i);				
				 Cursor calendarCursor = (Cursor)map.get("Calendar_Event_Cursor");
				 totalEventCount += calendarCursor.getCount();
			}
			
			if( totalEventCount > MAX_PROGRESS) {
				eventsCount4ProgressUpdate = totalEventCount/MAX_PROGRESS;
			}
						
			mProgressDialog= new ProgressDialog(MainActivity.this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(R.string.dialogCalendarImportProgressTitle);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);	
            mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.buttonCancel), new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface dialog, int which) {
                	abort = true;
                	// cancel(true) makes isCancelled true for the read loop, which then closes the
                	// cursors and stops.
                	ReadCalendarTask.this.cancel(true);        	
                }
            });
					
			// Created in onPreExecute, so it is bound to the UI thread's looper. The worker thread
			// sends empty messages, and each one moves the bar by 1 on the UI thread.
			mProgressHandler = new Handler() {            
	            @Override
	            public void handleMessage(Message msg) {
	                super.handleMessage(msg);
	                
	                if( mProgressDialog != null) {
			  		    mProgressDialog.incrementProgressBy(1);
	                }
	            }
	        };

			mProgressDialog.show();
			mProgressDialog.setProgress(0);
		    // One step is sent at once, before any event is read.
		    mProgressHandler.sendEmptyMessage(0);				
		}

		@Override
		protected Void doInBackground(Void... params) {
		  
		  // Each run makes a new list, replacing whatever the static field held before.
		  mCalendarEventList = new ArrayList<HashMap<String, Object>>();
		  int count = 0;
		  
		  // Called once before the loop with the same add action that every processImportEvent
		  // call receives.
		  application.initializeLookUpStringsInCache(selectedAddAction);
		  
		  for( int i = 0; i < mCalendarList.size(); i++) { 			  
		      HashMap<String, Object> map = mCalendarList.get(i);
		      String displayName = (String)map.get("Calendar_Display_Name");
		      			      	      
	          Cursor calendarCursor = (Cursor)map.get("Calendar_Event_Cursor");
	          
	          while( calendarCursor.moveToNext() ){
	        	  if(isCancelled()) {
	        		  // On cancel, every calendar's cursor is closed before returning.
	        		  for( HashMap<String, Object> calendar : mCalendarList ) ((Cursor)calendar.get("Calendar_Event_Cursor")).close();
	        		  return null;
	        	  }
	        	  
	        	  ++count;
	        	  
	        	  // The counter resets at each step. With a step of 10, messages go out on events
	        	  // 10, 20, 30 and so on, counted across all calendars.
	        	  if( count >= eventsCount4ProgressUpdate ) {
	        		  mProgressHandler.sendEmptyMessage(0);
	        		  count = 0;
	        	  }
	        	  
	        	  HashMap<String, Object> importMap = application.processImportEvent(displayName, calendarCursor, selectedAddAction);
	        	  if( importMap != null ) {
	        		  mCalendarEventList.add(importMap);
	        	  }
	          }
	          calendarCursor.close();
	      }
		  
		  return null;
	  }
	}
	
	/**
	 * Serves one button of the delete confirmation. Cancel closes the parked row cursor and its
	 * database. OK deletes a calendar entry after cancelling its alarm, or for a location passes
	 * the row id to the geofence flow, which deletes the row only after its fence is removed. Both
	 * paths clear application.selectedEvent when a cursor was parked.
	 */
	class DeleteAlertDialogOnClickListener implements DialogInterface.OnClickListener {
		Context mContext;
		int mUserAction;
		
		public DeleteAlertDialogOnClickListener(Context context, int userAction) {
			mContext = context;
			mUserAction = userAction; 
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
						
			if( mUserAction == CANCEL ) {
				// Close underlying cursor
				Cursor cursor = application.selectedEvent;
				if( cursor != null) {
					cursor.close();
					
					// The database to close follows the current tab, which is the tab whose list
					// started the delete.
					int eventTabSelection = tabHost.getCurrentTab();
					if( eventTabSelection == CALENDAR_TAB ) {
						// close calendar db pointer
						SmartMuteData.closeEventRowDB();
					} 
					else if( eventTabSelection == LOCATION_TAB ) {
						// close location db pointer
						SmartMuteData.closeLocationRowDB();  // close cursor and database
					}
					application.selectedEvent = null;
				}
				
				dismissDialog(DIALOG_YES_NO_MESSAGE);
			}
			else {
				Cursor cursor = application.selectedEvent;
				
				if( cursor == null) {
					// alert user again to refresh and retry - this should not happen
					Toast.makeText(
							MainActivity.this, getString(R.string.smartMuteDeletedRetryMessage), Toast.LENGTH_LONG).show();
				}
				else {								
					String errorMessage;
					
					int eventTabSelection = tabHost.getCurrentTab();
											
					if (eventTabSelection == CALENDAR_TAB) {
						
						String eventName = cursor.getString(cursor.getColumnIndex("event_name"));
						
						TimeZone tz = TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndex("timezone")));
						
						Calendar startTime = Calendar.getInstance(tz);
						startTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("start_time")));
						
						Calendar endTime = Calendar.getInstance(tz);
						endTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("end_time")));
						
						int repeat = cursor.getInt(cursor.getColumnIndex("repeat_mode"));
						int availabilityStatus = cursor.getInt(cursor.getColumnIndex("reserve_1"));						
						
						// The row id and name are read before the cursor is closed below.
						int row = cursor.getInt(cursor.getColumnIndex("_id"));
						
						// Deleting entry from database, close cursor and database connection
						cursor.close();
						SmartMuteData.closeEventRowDB();
						
						// The alarm is cancelled before the row is deleted.
						application.cancelAlarm(mContext, row);
						application.smartMuteData.deleteSmartMuteEntry(row, "mute_entries");
						
						// update text view
						refreshTabContent();
						errorMessage = String.format(getString(R.string.smartmuteDeletedMessage), eventName); 
						Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if( eventTabSelection == LOCATION_TAB ){
						
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						
						// A geofence is attached to the location id; remove it before deleting the location
						cursor.close();
						SmartMuteData.closeLocationRowDB();  // close cursor and database

						// The deletion continues in the removal callback of onConnected, under
						// DELETE_LOCATION.
						mGeoFenceID = id;
						setUpLocationClientConnection(DELETE_LOCATION);
					}
										
					dismissDialog(DIALOG_YES_NO_MESSAGE);
					application.selectedEvent = null;
				}
			}		
		}
	}
	
	/**
	 * Runs the chosen long-press action on the row at position in the id list captured when the
	 * list was pressed. Toggling schedules or cancels the alarm and stores the new active status;
	 * edit opens the edit screen; delete parks the row in application.selectedEvent and asks for
	 * confirmation.
	 */
	class SmartMuteEntryOnLongClickListener implements DialogInterface.OnClickListener {
		
		int position;
		Context context;
		ArrayList<Integer> id;		
		
		public SmartMuteEntryOnLongClickListener(Context context, ArrayList<Integer> row_ID, int position) {
			this.position = position;
			this.context = context;
			this.id = row_ID;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			SmartMuteApplication application = (SmartMuteApplication)getApplication();
			// The id list is the one built when the long press happened, so position indexes the
			// same rows the user saw.
			int row = id.get(position).intValue();
			
    			switch(which){
    					
    				// Toggle on/off status
    				case ACTION_CHOICE_TOGGLE_SMART_MUTE_STATUS:
    																						
    				    // The row cursor is read directly after the query and closed once, after
    				    // either toggle branch.
    				    Cursor cursor = application.smartMuteData.query(row);
    				    String eventName = cursor.getString(cursor.getColumnIndex("event_name"));
    				    				    
    				    TimeZone tz = TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndex("timezone")));
    				    Calendar startTime = Calendar.getInstance(tz);
    					startTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("start_time")));
    					
    					Calendar endTime = (Calendar)startTime.clone();
    					endTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("end_time")));
    		
    					int repeat = cursor.getInt(cursor.getColumnIndex("repeat_mode"));
    					
    					String rRule = cursor.getString(cursor.getColumnIndex("event_rrule"));
    					
    					int availabilityStatus = cursor.getInt(cursor.getColumnIndex("reserve_1"));
    					
    					if( cursor.getInt(cursor.getColumnIndex("active")) == SmartMuteApplication.SMART_MUTE_OFF ){
    					  
    						// A past one-time event cannot be turned on: a toast asks for a valid
    						// date and the row stays off.
    						if( repeat == SmartMuteApplication.ONE_TIME_EVENT && 
    							startTime.before(Calendar.getInstance(tz))){
    						
    							Toast.makeText(MainActivity.this, getString(R.string.invalidDateEnterMessage), Toast.LENGTH_LONG).show();
    						}
    						else {
    							// Schedule the event
    							Calendar repeatUntil = Calendar.getInstance(tz);	
    		    				// A repeat_until of 0 means no end and is passed on as null.
    		    				long start_time_in_miliseconds =  cursor.getLong(cursor.getColumnIndex("repeat_until"));
    		    				
                    			if( start_time_in_miliseconds != 0)
                    				repeatUntil.setTimeInMillis(start_time_in_miliseconds);
                    			else 
                    				repeatUntil = null;
                    			
                    			int mode = cursor.getInt(cursor.getColumnIndex("ringerMode"));                  			
                    		
                    			// Set alarm manager to do the trick
                    			Calendar scheduledTime = application.alarmManager(mContext, row, startTime, endTime, 
                    					repeatUntil, mode, tz, repeat, rRule, availabilityStatus, SmartMuteApplication.DISPLAY_TARGET_TIME_TOAST, SmartMuteApplication.SET_NEXT_ALARM);
                    			
                    			// The status turns on only when an alarm was set; the list
                    			// refreshes in both cases.
                    			if( scheduledTime == null ) 
                    				Toast.makeText(MainActivity.this, getString(R.string.errorMessageEventScheduling), Toast.LENGTH_LONG).show();
                    			else
    								application.smartMuteData.updateSmartMuteStatus(row, SmartMuteApplication.SMART_MUTE_ON);
                    		
                    			// update text view
                    			refreshTabContent();
    					  }
    					}
    					else {
    						
							// Turning off stores the status and cancels the alarm. The toast
							// starts with the event name, or with a generic phrase when the name
							// is null.
							application.smartMuteData.updateSmartMuteStatus(row, SmartMuteApplication.SMART_MUTE_OFF);							
							application.cancelAlarm(mContext, row);
							
							refreshTabContent();
							
							if( eventName == null) {
								eventName = "The selected";
							}
							
							eventName = eventName.concat(getString(R.string.smartmuteTurnoffMessage));
							Toast.makeText(MainActivity.this, eventName, Toast.LENGTH_LONG).show();
    					}
    				
    					cursor.close();
    					SmartMuteData.closeEventRowDB();  // close cursor and database
    					
    					break;
    					
    					// Edit 
    				case ACTION_CHOICE_EDIT_SMART_MUTE:	
    					startActivity(new Intent(context, SmartMuteEditActivity.class)
				        .putExtra("com.normera.mutepro.edit_row_id", row));
    					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    					
    					break;
    					
    				// Delete
    				case ACTION_CHOICE_DELETE_SMART_MUTE:
    				    // The row cursor stays open in selectedEvent until the confirmation dialog
    				    // is answered. onPrepareDialog reads its name and the click listener
    				    // closes it; one left by a dialog dismissed with back is closed here.
    				    if( application.selectedEvent != null ) application.selectedEvent.close();
    				    application.selectedEvent = application.smartMuteData.query(row);
    					showDialog(DIALOG_YES_NO_MESSAGE);
    					break;
    			}			
		}		
	}
	
	/**
	 * Handles the long-press actions for a mute location. Toggle and delete both need geofence
	 * work, so toggle only stores the row id and connects; onConnected then decides on or off from
	 * the row's current geofence_status.
	 */
	class MuteLocationEntryOnLongClickListener implements DialogInterface.OnClickListener {
		
		int position;
		Context context;
		ArrayList<Integer> id;		
				
		public MuteLocationEntryOnLongClickListener(Context context, ArrayList<Integer> row_ID, int position) {
			this.position = position;
			this.context = context;
			this.id = row_ID;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			SmartMuteApplication application = (SmartMuteApplication)getApplication();
			int row = id.get(position).intValue();
			
			switch(which){

				// Toggle on/off status
				case ACTION_CHOICE_MUTE_LOCATION_CHANGE_STATUS:
										
					// Temporary remove the proximity geo fence, when it is turned back on, 
					// re-add it to the lower level device geo fence database
					mGeoFenceID = row;
				    // Must come after the mGeoFenceID assignment, because onConnected reads that
				    // field.
				    setUpLocationClientConnection(CHANGE_LOCATION_AUTO_MUTE_STATUS);

					break;
					
				case ACTION_CHOICE_EDIT_MUTE_LOCATION:	
					// Edit event
					Intent locationAddIntent = new Intent(context, SmartMuteLocationAdd.class);
					locationAddIntent.setAction("android.intent.action.SEARCH");
										
					locationAddIntent.putExtra("com.normera.mutepro.edit_row_id", row);	 
					startActivity(locationAddIntent);
					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
					
					break;
					
				// Parks the location row for onPrepareDialog and the OK listener, which starts the
				// fence removal before the row is deleted.
				case ACTION_CHOICE_DELETE_MUTE_LOCATION:
					if( application.selectedEvent != null ) application.selectedEvent.close();
					application.selectedEvent = application.smartMuteData.queryLocation(row);
					showDialog(DIALOG_YES_NO_MESSAGE);
					break;
			}			
		}		
	}
 }
