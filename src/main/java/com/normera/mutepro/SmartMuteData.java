/*
 * Reads and writes the app's SQLite tables: mute entries (time schedules), a mute event history
 * that also holds location and tracking rows, saved locations, and a calendar-event cache. Each
 * instance holds one record in its fields; the constructor used decides which fields are filled,
 * and insert, update and the to...ContentValues methods copy those fields into the matching table.
 * Query methods open a readable handle, keep it in a static field shared by all instances, and
 * return a cursor that the caller reads and later releases through the matching close method.
 * Write methods open their own writable handle and close it before returning.
 */
package com.normera.mutepro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class SmartMuteData {

	private final static String TAG = "SmartMuteData";
	
	public static final String DB_Name = "smartmute.db";
	/**
	 * Paired with onDBUpgrade, which only acts on an upgrade from version 1 to this version.
	 */
	public static final int DB_Version = 3;
	
	/**
	 * Main table of mute entries; query(), query(int), insert(), update() and the status and
	 * trigger-time setters all act on it.
	 */
	public static final String SURE_MUTE_TABLE = "mute_entries";
	public static final String C_ID = "_id";
	public static final String C_EVENT_NAME = "event_name";	
	public static final String C_START_TIME = "start_time";
	public static final String C_END_TIME = "end_time";
	/**
	 * Holds AudioManager ringer mode values; setMuteEventEndStatusAndRestoreRingerMode compares
	 * the stored value with AudioManager.getRingerMode().
	 */
	public static final String C_RINGER_MODE = "ringerMode";
	public static final String C_DESCRIPTION = "description";
	public static final String C_TIME_ZONE = "timezone";
	public static final String C_ACTIVE = "active";
	public static final String C_RESERVE_1 = "reserve_1";
	public static final String C_RESERVE_2 = "reserve_2";
	public static final String C_RESERVE_3 = "reserve_3";
	public static final String C_RESERVE_4 = "reserve_4";
	public static final String C_RESERVE_5 = "reserve_5";
	/**
	 * Set in this class only by updateSmartMuteNextTriggerTime, and used by query() as the default
	 * sort key.
	 */
	public static final String C_NEXT_TRIGGER_TIME = "next_trigger_time";
	//Smart Mute Calendar
	public static final String C_REPEAT_MODE = "repeat_mode";
	public static final String C_RRULE = "event_rrule";
	public static final String C_DTSTART_TIME = "dtstart";
	public static final String C_DTEND_TIME = "dtend";
	public static final String C_REPEAT_UNTIL = "repeat_until";
	public static final String C_CALENDAR_SOURCE = "calendar_source";
	public static final String C_REPEAT_DURATION = "repeat_duration";
	/**
	 * Same column name as C_RESERVE_1, so the availability status is stored in the reserve_1
	 * column and writing either name changes the same value.
	 */
	public static final String C_CALENDAR_EVENT_AVAILABILITY_STATUS = "reserve_1";
	public static final String C_LAST_UPDATE_DATE = "last_update_date";
	
	public static final String SURE_MUTE_MAIN_TABLE = "sure_mute_main";
	public static final String C_MAIN_RESERVE_1 = "main_reserve_1";
	public static final String C_MAIN_RESERVE_2 = "main_reserve_2";	
	
	/**
	 * Event history table; rows of different kinds are told apart by the value in the event type
	 * column, such as TIME_EVENT or LOCATION_REQUEST_TRACKING.
	 */
	public static final String SURE_MUTE_EVENTS_TABLE = "sure_mute_event";
	public static final String C_MUTE_EVENT_ID = "mute_event_id";
	public static final String C_MUTE_EVENT_STATUS = "event_status";
	// Event Type is a field that will be Re-used
	// In Smart Mute Events Db it is used to identify stored mute event types
	// In Smart Mute Calendar Events Db it is used to identify mute event types: MUTE_START or MUTE_END
	public static final String C_EVENT_TYPE = "suremute_val_1";
	/**
	 * These values go into the event type column; getMuteEvents and deleteMuteEvents filter on
	 * them, and onDBUpgrade sets existing rows to 0.
	 */
	public static final int TIME_EVENT = 0; 
	public static final int LOCATION_EVENT = 1; 
	public static final int LOCATION_DEBUG_EVENT = 2; 
	public static final int LOCATION_REQUEST_TRACKING = 3; 
	// Mute Event Types for Smart Mute Calendar Events
	public static final int MUTE_START = 0; 
	/**
	 * MUTE_START and MUTE_END are also 0 and 1, so in a shared column they hold the same values as
	 * TIME_EVENT and LOCATION_EVENT.
	 */
	public static final int MUTE_END = 1; 
	//The following column is used for marking the schedule as NORMAL_SCHEDULE or AUTO_SCHEDULE
	public static final String C_AUTO_SCHEDULED = "suremute_val_1";	
	public static final int NORMAL_SCHEDULE = 0; 
	public static final int AUTO_SCHEDULE = 1; 
	public static final String C_TRIGGER_TIME = "trigger_time";
	
	public static final String C_LOCATION_GEOFENCE_ACTIVE = "geofence_status";	
	
	/**
	 * Same column name as C_EVENT_TYPE and C_AUTO_SCHEDULED; history rows keep their event type
	 * here, while in the mute entries table updateSmartMuteAutoScheduleSatus writes the schedule
	 * flag to it.
	 */
	public static final String C_SUREMUTE_VAL_1 = "suremute_val_1";
	public static final String C_SUREMUTE_VAL_2 = "suremute_val_2";
	public static final String C_SUREMUTE_VAL_3 = "suremute_val_3";
	public static final String C_SUREMUTE_VAL_4 = "suremute_val_4";
	public static final String C_SUREMUTE_VAL_5 = "suremute_val_5";
	public static final String C_SUREMUTE_VAL_6 = "suremute_val_6";
	public static final String C_SUREMUTE_VAL_7 = "suremute_val_7";
	public static final String C_SUREMUTE_VAL_8 = "suremute_val_8";
	public static final String C_SUREMUTE_VAL_9 = "suremute_val_9";
	public static final String C_SUREMUTE_VAL_10 = "suremute_val_10";
	
	public static final String C_SUREMUTE_TEXT_1 = "suremute_text_1";
	public static final String C_SUREMUTE_TEXT_2 = "suremute_text_2";
	public static final String C_SUREMUTE_TEXT_3 = "suremute_text_3";
	public static final String C_SUREMUTE_TEXT_4 = "suremute_text_4";
	public static final String C_SUREMUTE_TEXT_5 = "suremute_text_5";
	
	/**
	 * Cached calendar occurrences; calendarEvents in UPDATE_MODE empties this table and refills it
	 * completely on each call.
	 */
	public static final String SURE_MUTE_CALENDAR_EVENTS_TABLE = "sure_mute_calendar_event";
	
	public static final String SURE_MUTE_LOCATIONS_TABLE = "sure_mute_location";
	public static final String C_LOCATION_NAME = "name";
	public static final String C_LOCATION_ADDRESS = "address";
	/**
	 * Same column name as C_DESCRIPTION, so either name reads or writes the description of a
	 * location row.
	 */
	public static final String C_LOCATION_DESCRIPTION = "description";
	/**
	 * This column name is also added to the history table by onDBUpgrade and written there by
	 * insertLocationTrackingEvent.
	 */
	public static final String C_LOCATION_LATITUTE = "latitute";
	public static final String C_LOCATION_LONGITUTE = "longitute";
	public static final String C_LOCATION_GEOFENCE_RADIUS = "geofence_radius";
	/**
	 * toMuteLocationContentValues always writes the fixed value 3 here, so an update also resets
	 * it.
	 */
	public static final String C_LOCATION_GEOFENCE_TRANSITION_TYPE = "geofence_transition_type";
	public static final String C_LOCATION_GEOFENCE_EXPIRATION_DURATION = "geofence_expiration_duration";	
	public static final String C_LOCATION_CUSTOM_RADIUS = "custom_radius";	
	
	/**
	 * Selects the branch of calendarEvents; any value other than UPDATE_MODE takes the query
	 * branch.
	 */
	public static final int QUERY_MODE = 0;
	public static final int UPDATE_MODE = 1;	
		
	/**
	 * query() and queryMuteLocations() read preferences through this context; the location and
	 * tracking constructors do not set it.
	 */
	Context mContext;	
	DbHelper dbHelper;	
	// These fields will store the information for the Current Event - These fields map to columns in the Database
	private int mEventId;
	private String mEventName;	
	private String mDescription;
	private int mRingerMode;
	private String mTimezone;
	private long mStartTimeinMillis;
	private long mEndTimeinMillis;
	private long mTriggerTimeinMillis;
	private int mActive;
	private String mRRule;
	private int mRepeatMode;
	private long mRepeatEventUntilDateInMillis; 
	private String mCalendarName;
	private int mAvailabilityStatus;
	private String mLocationName;
	private String mLocationAddress;
	private Double mLatitute;
	private Double mLongitute;
	private int mGeoFenceRadius;
	private int mType;	// Event type - TIME_EVENT, LOCATION_EVENT, ...

	/**
	 * Static, so all instances share these handles: a later query of the same kind, from any
	 * instance, closes or replaces the handle stored by the earlier one.
	 */
	static SQLiteDatabase eventDB = null;
	static SQLiteDatabase eventRowDB = null;
	static SQLiteDatabase muteEventsHistoryDB = null;
	static SQLiteDatabase muteLocationsDB = null;
	static SQLiteDatabase locationRowDB = null;
	static SQLiteDatabase calendarEventsDB = null;
	
	public SmartMuteData(Context context){
		// Only context and helper are set; use this form for queries, deletes and status updates
		// that take their values as arguments.
		mContext = context;
		dbHelper = new DbHelper(context); 
	}
	
	// Constructor for Smart Mute Time Events
	public SmartMuteData(Context context, String eventName, String desc, long startTimeinMillis, long endTimeinMillis, int mode, int status, String timezone, String rRule, int repeatMode, long repeatEventUntilDateInMillis, String calendarName, int availabilityStatus){
		// Fills the fields that toContentValues writes to the mute entries table; event id,
		// trigger time and location fields keep their defaults.
		mEventName = eventName;
		mDescription = desc;
		mStartTimeinMillis = startTimeinMillis;
		mEndTimeinMillis = endTimeinMillis;
		mRingerMode = mode;
		mActive = status;
		mTimezone = timezone;
		mRRule = rRule;
		mRepeatMode = repeatMode;
		mRepeatEventUntilDateInMillis = repeatEventUntilDateInMillis;
		mCalendarName = calendarName;
		mContext = context;
		mAvailabilityStatus = availabilityStatus;
		dbHelper = new DbHelper(context); 
	}	
	
	// Constructor for Events table
	public SmartMuteData(Context context, int event_id, String eventName, String desc, long triggerTimeinMillis, String timezone, int ringerMode, int type) {
		// Fills the fields that toMuteEventContentValues writes to the history table.
		mEventId = event_id;
		mEventName = eventName;
		mDescription = desc;
		mTriggerTimeinMillis = triggerTimeinMillis;
		mRingerMode = ringerMode;
		mTimezone = timezone;
		mType = type;
		mContext = context;	
		dbHelper = new DbHelper(context);
	}
	
	// Constructor for Smart Mute Locations
	public SmartMuteData(Context context, String locationName, String locationAddress, Double latitute, Double longitute, int geoFenceRadius, int phoneMode, boolean activeStatus){
		// Fills the fields used by toMuteLocationContentValues; the boolean is stored as 1 or 0 in
		// mActive, which becomes the geofence status column.
		mLocationName = locationName;
		mLocationAddress = locationAddress;
		mLatitute = latitute;
		mLongitute = longitute;
		mGeoFenceRadius = geoFenceRadius;
		mRingerMode = phoneMode;
		mActive = activeStatus ? 1 : 0;
		dbHelper = new DbHelper(context); 
	}
	
	/**
	 * Lists all mute entries in the order chosen in preferences and returns a cursor positioned
	 * before the first row; the caller closes the cursor and then calls closeEventDB.
	 */
	public Cursor query(){
		 // Smart Mute List Screen Preferences - GEt the sort order
		String sortOrder = SmartMuteData.C_ID; // Default Sort Order
		
	    int sortOrderPref = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_sort_order_key, R.array.sortOrderChoice, SmartMuteApplication.SORT_BY_MUTE_EVENT_TIME);
        
        // For example, SORT_BY_NAME gives "event_name ASC"; a value matching no case keeps the
        // bare "_id" order set above.
        switch (sortOrderPref) {
                case SmartMuteApplication.SORT_BY_MUTE_EVENT_TIME:
                        // On Screen Setting - sortOrderChoice[0] = Trigger Time 
                        // On Screen Setting - sortOrderChoice[1] = Last Updated
                        // On Screen Setting - sortOrderChoice[2] = Event Name
                		sortOrder = SmartMuteData.C_NEXT_TRIGGER_TIME + " ASC"; // Sort by Trigger Time
                        break;
                case SmartMuteApplication.SORT_BY_MUTE_EVENT_CREATE_DATE:
                        sortOrder = SmartMuteData.C_ID + " DESC"; // Sort by Last Updated
                        break;
                case SmartMuteApplication.SORT_BY_NAME:
                        sortOrder = SmartMuteData.C_EVENT_NAME + " ASC"; // Sort By Event Name 
                        break;
        }   
        
		// Closes the handle from an earlier call before the static field is overwritten, so that
		// handle is not left open with nothing pointing to it.
		closeEventDB();

		eventDB = dbHelper.getReadableDatabase();

		Cursor c = eventDB.query(SURE_MUTE_TABLE, null, null, null, null, null, sortOrder);
		return c;		
	}
	
	/**
	 * Sets the field to null after closing, so calling it again, or before any query, does
	 * nothing.
	 */
	public static void closeEventDB() {
		if (eventDB != null) {
			eventDB.close();		
			eventDB = null;
		}	
	}
	
	/**
	 * Lists saved locations, newest _id first unless the preference selects sorting by name; the
	 * cursor starts before the first row.
	 */
	public Cursor queryMuteLocations(){
		String sortOrder = SmartMuteData.C_ID + " DESC"; // Default Sort Order
		closeMuteLocationsDB();
		int sortOrderPref = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_location_sort_order_key, R.array.locationSortOrderChoice, SmartMuteApplication.SORT_BY_LOCATION_CREATE_DATE);
	        
        switch (sortOrderPref) {
                case SmartMuteApplication.SORT_BY_LOCATION_CREATE_DATE:
                        sortOrder = SmartMuteData.C_ID + " DESC"; // Sort by Last Updated - default
                        break;
                case SmartMuteApplication.SORT_BY_LOCATION_NAME:
                        sortOrder = SmartMuteData.C_LOCATION_NAME + " ASC"; // Sort By Location Name 
                        break;
        }           
        
		muteLocationsDB = dbHelper.getReadableDatabase();

		Cursor c = muteLocationsDB.query(SURE_MUTE_LOCATIONS_TABLE, null, null, null, null, null, sortOrder);
				
		return c;	
	}	
	
	public static void closeMuteLocationsDB() {
	}	
	
	/**
	 * Fetches one mute entry by _id and moves to its row, so columns can be read at once; if no
	 * row matches, the cursor is empty and reading a column throws.
	 */
	public Cursor query(int rowID){
		closeEventRowDB();

		eventRowDB = dbHelper.getReadableDatabase();

		// The id is passed as a bound argument rather than concatenated into the SQL.
		String[] whereArgs = new String[] {Integer.toString(rowID)};
		String whereClause = C_ID + "=?";
		Cursor c = eventRowDB.query(SURE_MUTE_TABLE, null, whereClause, whereArgs, null, null, null);

		c.moveToFirst();

		return c;		
	}
	
	public static void closeEventRowDB() {
		if (eventRowDB != null) {
			eventRowDB.close();		
			eventRowDB = null;
		}	
	}	
	
	/**
	 * Same lookup as query(int) but on the locations table, with the handle kept in locationRowDB.
	 */
	synchronized public Cursor queryLocation(int rowID){
		closeLocationRowDB();

		locationRowDB = dbHelper.getReadableDatabase();

		String[] whereArgs = new String[] {Integer.toString(rowID)};
		String whereClause = C_ID + "=?";
		Cursor c = locationRowDB.query(SURE_MUTE_LOCATIONS_TABLE, null, whereClause, whereArgs, null, null, null);

		c.moveToFirst();

		return c;		
	}	
	
	public static void closeLocationRowDB() {
		if (locationRowDB != null) {
			locationRowDB.close();		
			locationRowDB = null;
		}	
	}
	
	/**
	 * Returns every history row of the given type, latest trigger time first, on a handle later
	 * released by closeMuteEventsHistoryDB.
	 */
	public Cursor getMuteEvents(int eventType) {
		closeMuteEventsHistoryDB();

		muteEventsHistoryDB = dbHelper.getReadableDatabase();

		String[] whereArgs = new String[] {Integer.toString(eventType)};			
		String whereClause = C_EVENT_TYPE + "=?";
		Cursor c = muteEventsHistoryDB.query(SURE_MUTE_EVENTS_TABLE, null, whereClause, whereArgs, null, null, C_TRIGGER_TIME + " DESC");		
		
		return c;
	}
	
/**
 * Returns history rows of the given type whose trigger time lies in the local calendar day
 * containing the given instant, latest first.
 */
public Cursor getMuteEvents(int eventType, long timeSelectedInMilliseconds ) {
		
		// Get Start Time
		Date otherDate = new Date(timeSelectedInMilliseconds);
		int otherYear = otherDate.getYear();
		int otherMonth = otherDate.getMonth();	
		int otherDay = otherDate.getDate();
		int otherHour = 0;
		int otherMin = 0;
		// Midnight at the start of that local day; getYear and the Date constructor both use years
		// counted from 1900, so the values pass through unchanged.
		Date otherDateStart = new Date (otherYear, otherMonth, otherDay, otherHour, otherMin);
		
		// Get End Time = add one day of milliseconds to start date
		long oneDayInMilliseconds = 24 * 60 * 60 * 1000;
		// Adding 24 hours to noon of the selected local day and truncating back to midnight gives
		// the start of the following local day, also on a 23 or 25 hour day. For example, 12:00
		// on the 4th becomes 12:00 on the 5th, which truncates to 00:00 on the 5th.
		long timeSelectedEnd = new Date(otherYear, otherMonth, otherDay, 12, 0).getTime() + oneDayInMilliseconds;
		Date otherDate1 = new Date(timeSelectedEnd);
		int otherYear1 = otherDate1.getYear();
		int otherMonth1 = otherDate1.getMonth();	
		int otherDay1 = otherDate1.getDate();
		int otherHour1 = 0;
		int otherMin1 = 0;		
		// Midnight at the start of the next local day, the exclusive upper bound of the range.
		Date otherDateEnd = new Date (otherYear1, otherMonth1, otherDay1, otherHour1, otherMin1);		
		
		closeMuteEventsHistoryDB();

		muteEventsHistoryDB = dbHelper.getReadableDatabase();

		String[] whereArgs = new String[] {Integer.toString(eventType)};			
		// The range is half-open: for an instant at 15:30 on the 4th, rows from 00:00 on the 4th
		// up to but not including 00:00 on the 5th match; the type is bound, while the two times
		// are formatted into the SQL as numbers.
		String whereClause = String.format("%s=? AND %s>=%d AND %s<%d", 
			    C_EVENT_TYPE,
			    C_TRIGGER_TIME,
			    otherDateStart.getTime(),
			    C_TRIGGER_TIME,
			    otherDateEnd.getTime());
		Cursor c = muteEventsHistoryDB.query(SURE_MUTE_EVENTS_TABLE, null, whereClause, whereArgs, null, null, C_TRIGGER_TIME + " DESC");		
		
		return c;
	}	
	
	public static void closeMuteEventsHistoryDB() {
		if (muteEventsHistoryDB != null) {
			muteEventsHistoryDB.close();		
			muteEventsHistoryDB = null;
		}	
	}
	
	/**
	 * Collects the _id of every row, starting from the first; the do-while reads the first row
	 * before testing, so an empty cursor throws. The cursor stays open and belongs to the caller.
	 */
	public ArrayList<Integer> getIDArray(Cursor c) {
		
		ArrayList<Integer> IDs = new ArrayList<Integer>();

		c.moveToFirst();

	 	do {
			int id = c.getInt(c.getColumnIndex(C_ID));
	 		IDs.add(id);
	 	} 
	 	while (c.moveToNext());
		 	
		return IDs;
	}	
	
	// mode parameters - 0 = Smart Mute Time Events
	//					 1 = Smart Mute Locations
	public ArrayList<Integer> getIDArray(int mode) {
		
		Cursor c;
		
		// Mode 0 lists mute entries; any other value lists locations.
		if (mode == 0) {
			c = query();
		}
		else {
			c = queryMuteLocations();
		}
		
		ArrayList<Integer> IDs = new ArrayList<Integer>();

	 	// The fresh cursor starts before the first row, so moveToNext visits each row, the first
	 	// one included.
	 	while (c.moveToNext()) {
	 		
	 		int id;
	 		
			if (mode == 0) {
				id = c.getInt(c.getColumnIndex(C_ID));				
			}
			else {
				id = c.getInt(c.getColumnIndex(C_ID));
			}
	 		IDs.add(id);
	 	} 
		 	
	 	// Close the cursor
	 	c.close();
	 	
	 	// If type is 0 = Smart Mute Time Events
	 	// If type is 1 = Smart Mute Locations
	 	if (mode == 0) {
	 		// The handle is released only after the cursor has been closed.
	 		closeEventDB();
	 		
	 	}
	 	else {
	 		closeMuteLocationsDB();
	 	}
		return IDs;
	}
	
	/**
	 * Inserts the current fields as a new mute entry and returns its row id, or -1 if no row was
	 * inserted because of a conflict or an error.
	 */
	public long insert(){

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = toContentValues();

		long id = db.insertWithOnConflict(SURE_MUTE_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
		return id;
	}
	
	/**
	 * Inserts the current fields as a history row with status 0 and returns its row id, or -1 if
	 * nothing was inserted.
	 */
	public long insertMuteEvent() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = toMuteEventContentValues();

		long id = db.insertWithOnConflict(SURE_MUTE_EVENTS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		
		db.close();
		return id;	
	}
	
	/**
	 * Inserts the current fields as a location row and returns its row id, or -1 if nothing was
	 * inserted.
	 */
	public long insertMuteLocation() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = toMuteLocationContentValues();

		long id = db.insertWithOnConflict(SURE_MUTE_LOCATIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
		return id;		
	}
	
	/**
	 * Overwrites the columns from toContentValues for the given _id, refreshing last_update_date;
	 * the next trigger time and auto-schedule columns are not part of the values and keep their
	 * contents. A missing id changes nothing.
	 */
	public void update(int rowID){
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = toContentValues();
		String whereClause = C_ID + "= ?";
		String[] whereArgs = { Integer.toString(rowID) };

		db.updateWithOnConflict(SURE_MUTE_TABLE, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
	}
	
	/**
	 * Overwrites the location row for the given _id, which also resets the transition type to 3
	 * and sets the geofence status from mActive.
	 */
	public void updateLocation(int rowID){
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = toMuteLocationContentValues();
		String whereClause = C_ID + "= ?";
		String[] whereArgs = { Integer.toString(rowID) };

		db.updateWithOnConflict(SURE_MUTE_LOCATIONS_TABLE, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();		
	}
		
	/**
	 * The last update date is stamped with the current time at each call, so each insert or update
	 * records when it ran.
	 */
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		
		values.put(C_EVENT_NAME, mEventName);
		values.put(C_DESCRIPTION, mDescription);		
		values.put(C_START_TIME, mStartTimeinMillis);
		values.put(C_END_TIME, mEndTimeinMillis);
		values.put(C_RINGER_MODE, mRingerMode);
		values.put(C_ACTIVE, mActive);
		values.put(C_TIME_ZONE, mTimezone);
		values.put(C_REPEAT_MODE, mRepeatMode);
		values.put(C_RRULE, mRRule);
		values.put(C_REPEAT_UNTIL, mRepeatEventUntilDateInMillis);
		values.put(C_CALENDAR_SOURCE, mCalendarName);
		values.put(C_CALENDAR_EVENT_AVAILABILITY_STATUS, mAvailabilityStatus);
		values.put(C_LAST_UPDATE_DATE, Calendar.getInstance().getTimeInMillis());
		
		return values;
	}	
	
	/**
	 * Status always starts at 0; setMuteEventEndStatus and
	 * setMuteEventEndStatusAndRestoreRingerMode later change it to 1.
	 */
	public ContentValues toMuteEventContentValues(){
		ContentValues values = new ContentValues();
		
		values.put(C_MUTE_EVENT_ID, mEventId);
		values.put(C_EVENT_NAME, mEventName);
		values.put(C_DESCRIPTION, mDescription);		
		values.put(C_TRIGGER_TIME, mTriggerTimeinMillis);
		values.put(C_RINGER_MODE, mRingerMode);
		values.put(C_TIME_ZONE, mTimezone);
		values.put(C_MUTE_EVENT_STATUS, 0);
		values.put(C_SUREMUTE_VAL_1, mType);
		
		return values;
	}
	
	/**
	 * Only location columns and the ringer mode are written; event and time fields of the instance
	 * are ignored here.
	 */
	public ContentValues toMuteLocationContentValues(){
		ContentValues values = new ContentValues();
		
		values.put(C_LOCATION_NAME, mLocationName);
		values.put(C_LOCATION_ADDRESS, mLocationAddress);
		values.put(C_LOCATION_LATITUTE, mLatitute);
		values.put(C_LOCATION_LONGITUTE, mLongitute);
		values.put(C_LOCATION_GEOFENCE_RADIUS, mGeoFenceRadius);
		values.put(C_LOCATION_GEOFENCE_TRANSITION_TYPE, 3);		
		values.put(C_LOCATION_GEOFENCE_ACTIVE, mActive);
		values.put(C_RINGER_MODE, mRingerMode);
		return values;
	}	
	
	// Change the active field for the smart mute entry
	public void updateSmartMuteStatus(int rowID, int status) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		String statement = "update " + SURE_MUTE_TABLE + " set " + C_ACTIVE + "=" + status + " where " + C_ID + "=" + rowID; 
		db.execSQL(statement);		
		db.close();
	}
	
	public void updateSmartMuteLocationStatus(int rowID, int status) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		String statement = "update " + SURE_MUTE_LOCATIONS_TABLE + " set " + C_LOCATION_GEOFENCE_ACTIVE + "=" + status + " where " + C_ID + "=" + rowID; 		
		db.execSQL(statement);		
		db.close();
	}	
	
	// Change the next trigger time for the smart mute entry
	public void updateSmartMuteNextTriggerTime(int rowID, long timeToTrigger) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		String statement = "update " + SURE_MUTE_TABLE + " set " + C_NEXT_TRIGGER_TIME + "=" + timeToTrigger + " where " + C_ID + "=" + rowID; 
		Log.d(TAG, "*** updateSmartMuteNextTriggerTime rowID = " + rowID + ", set time to = " + SmartMuteApplication.mSdfDateTimeFULL.format(new Date(timeToTrigger)) );
		db.execSQL(statement);		
		db.close();
	}	
	
	/**
	 * Works on any table passed in that has an _id column; deleting an id that is not present
	 * leaves the table unchanged.
	 */
	public void deleteSmartMuteEntry(long rowID, String table) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Delete the row in question
		String statement = "delete from " + table + " where " + C_ID + "=" + rowID; 
		db.execSQL(statement);
		
		db.close();
	}
	
	// Set status to 1 - indicates start and end event have occured
	public void setMuteEventEndStatus(int muteEventID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String whereClause = SmartMuteData.C_MUTE_EVENT_ID + "=?";	// Query based on Mute Event ID	
		String[] whereArgs = new String[] {Integer.toString(muteEventID)};
		
		Cursor c = db.query(SURE_MUTE_EVENTS_TABLE, null, whereClause, whereArgs, null, null, null);
		// At least one event 
		// Check if either an Start Event (no end event exists) or End Event (Start Event and End Event exists)
		if (c.getCount() > 0) {

			int maxID = -1;
			
		 	c.moveToFirst();
		 	do {
			 	int localID = c.getInt(c.getColumnIndex(C_ID));			 		
		 		
		 		if (localID > maxID) {
		 			maxID = localID;
		 		}		 		
			 	
		 	} 
		 	while (c.moveToNext());
	 	
			// maxID starts at -1, so the update runs only when a row with a positive _id was
			// found.
			if (maxID > 0) {
		 		// Change status to 1 - indicates start/end event has occurred
				String statement = "update " + SURE_MUTE_EVENTS_TABLE + " set " + C_MUTE_EVENT_STATUS + " = 1" + " where " + C_ID + " = " + maxID;
				db.execSQL(statement);				
		 	}
		}
		c.close();
		db.close();	
	}	
	
	// Set status to 1 - indicates start and end event have occurred
		public void setMuteEventEndStatusAndRestoreRingerMode(int muteEventID) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String whereClause = SmartMuteData.C_MUTE_EVENT_ID + "=?";	// Query based on Mute Event ID	
			String[] whereArgs = new String[] {Integer.toString(muteEventID)};
			
			Cursor c = db.query(SURE_MUTE_EVENTS_TABLE, null, whereClause, whereArgs, null, null, null);
			// At least one event 
			// Check if either an Start Event (no end event exists) or End Event (Start Event and End Event exists)
			if (c.getCount() > 0) {

				int maxID = -1;
				
			 	c.moveToFirst();
			 	do {
				 	int localID = c.getInt(c.getColumnIndex(C_ID));			 		
			 		
			 		if (localID > maxID) {
			 			maxID = localID;
			 		}		 		
				 	
			 	} 
			 	while (c.moveToNext());
		 	
				if (maxID > 0) {	
					whereClause = C_ID + "=?";	// Query based on ID	
					whereArgs = new String[] {Integer.toString(maxID)};
					
					//Get the mute select event - Query based on ID 
					c.close();
					// Requerying by the chosen _id yields exactly one row, whose status and ringer
					// mode are read below.
					c = db.query(SURE_MUTE_EVENTS_TABLE, null, whereClause, whereArgs, null, null, null);
					if (c.getCount() == 1) {					
						c.moveToFirst();
						
						// Get the mute event end status
						int endStatus = c.getInt(c.getColumnIndex(SmartMuteData.C_MUTE_EVENT_STATUS));
						
						// Status 1 means the end event has already been handled
						boolean endEventTriggered = endStatus != 1;
						// True when the row's status is not yet 1, whatever the name says; the
						// status is set to 1 first, so a second call for the same event skips the
						// ringer restore.
						if (endEventTriggered) {
							
							// Change status to 1 - indicates end event triggered
							String statement = "update " + SURE_MUTE_EVENTS_TABLE + " set " + C_MUTE_EVENT_STATUS + " = 1" + " where " + C_ID + " = " + maxID;
							db.execSQL(statement);					
							
							// Local value read from the row, which shadows the field of the same
							// name; it is the ringer mode stored for the event.
							int mRingerMode = c.getInt(c.getColumnIndex(SmartMuteData.C_RINGER_MODE));
	
							int currentRingerMode = SmartMuteApplication.mAudioMgr.getRingerMode();
							
							// The ringer is restored only if the phone is still in the mode the
							// event set; if the mode was changed meanwhile, it is left alone.
							if (currentRingerMode == mRingerMode) {				
								boolean locationMuteActiveStatus = SmartMuteApplication.getBooleanFromPersistentStore("LocationMuteEventActive", false);									
								// Restore ringer mode back to Normal only if Location Mute Event is NOT active
								if (!locationMuteActiveStatus) {
									SmartMuteApplication.setRingerMode(AudioManager.RINGER_MODE_NORMAL);								
								}
							}
						}							
						
						// Reset the Time Mute Event Status back to False (to indicate event is stopped)
						// The "TimeMuteEventActive" flag is cleared whenever the selected row is
						// found, even if its end had already been handled.
						SmartMuteApplication.putBooleanToPersistentStore("TimeMuteEventActive", false);						
					}
				}
			}
			c.close();
			db.close();	
		}	
	
	// Change the auto schedule field for the smart mute entry
	public void updateSmartMuteAutoScheduleSatus(int rowID, int status) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();				
		String statement = "update " + SURE_MUTE_TABLE + " set " + C_AUTO_SCHEDULED + "=" + status + " where " + C_ID + "=" + rowID; 
		db.execSQL(statement);		
		db.close();
	}
	
	/**
	 * The mode is an event type value; for example LOCATION_DEBUG_EVENT removes every history row
	 * of type 2 at once.
	 */
	public void deleteMuteEvents(int mode) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// Delete all mute events of the given type
		String statement = "delete from " + SURE_MUTE_EVENTS_TABLE + " where " + SmartMuteData.C_EVENT_TYPE + " = " + mode; 
		db.execSQL(statement);		
		db.close();
	}
	
	/**
	 * Only an upgrade from 1 directly to 3 changes anything; any other pair of versions leaves the
	 * schema as it is.
	 */
	public static void  onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		
		// Adds the two coordinate columns to the history table, then sets the type column of all
		// existing rows to 0 so they count as TIME_EVENT rows.
		if (oldVersion == 1 && newVersion == 3) {
            	// The following modification steps to the Events table are required when modifying from database version 1 to database version 3
            	// Add latitute column
				String s = String.format("ALTER TABLE %s ADD COLUMN %s %s", SmartMuteData.SURE_MUTE_EVENTS_TABLE, SmartMuteData.C_LOCATION_LATITUTE, "Real");		
				db.execSQL(s);
            	// Add longitute column		
				s = String.format("ALTER TABLE %s ADD COLUMN %s %s", SmartMuteData.SURE_MUTE_EVENTS_TABLE, SmartMuteData.C_LOCATION_LONGITUTE, "Real");		
				db.execSQL(s);
				// Set the event type of old events to 0
				s = "update " + SmartMuteData.SURE_MUTE_EVENTS_TABLE + " set " + SmartMuteData.C_SUREMUTE_VAL_1 + "= 0";
				db.execSQL(s);
		}
	}
	
	/**
	 * Releases the handles opened by query(), query(int) and both getMuteEvents methods.
	 */
	public void close() {
		closeEventRowDB();
		closeMuteEventsHistoryDB();	
		closeEventDB();
	}	
	
////////////////
//SMART_MUTE DATA
///////////////
	public SmartMuteData(Context context, String title, String activity_description, Double latitute, Double longitute, long timeStamp) {
		// Fills the fields that insertLocationTrackingEvent writes; the context is not kept.
		mEventName= title;
		mDescription = activity_description;
		mLatitute = latitute;
		mLongitute = longitute;
		mTriggerTimeinMillis = timeStamp;
		dbHelper = new DbHelper(context);		
	}

	/**
	 * Writes a LOCATION_REQUEST_TRACKING history row with name, description, coordinates and time;
	 * status, ringer mode and time zone columns are not set here.
	 */
	public long insertLocationTrackingEvent() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(C_EVENT_NAME, mEventName);
		values.put(C_DESCRIPTION, mDescription);		
		values.put(C_LOCATION_LATITUTE, mLatitute);
		values.put(C_LOCATION_LONGITUTE, mLongitute);
		values.put(C_TRIGGER_TIME, mTriggerTimeinMillis);
		values.put(C_SUREMUTE_VAL_1, LOCATION_REQUEST_TRACKING);

		long id = db.insertWithOnConflict(SURE_MUTE_EVENTS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
		return id;
	}
	
/**
 * In UPDATE_MODE it rebuilds the calendar table from eventsData and returns null, ignoring the
 * other arguments; otherwise it returns rows whose dtstart, dtend, time zone and rule all equal
 * the arguments, ordered by start time, and ignores eventsData.
 */
public Cursor calendarEvents(int mode, long startInMilliseconds, long endInMilliseconds, String timezone, String rRule, ArrayList<String> eventsData ) {		
		Cursor c = null;
		if(mode == UPDATE_MODE){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The clear runs before the transaction begins, so it is committed on its own.
			String statement = "delete from " + SURE_MUTE_CALENDAR_EVENTS_TABLE; 
			db.execSQL(statement);
			int totalRecordsInserted = 0;
			// One transaction groups all inserts and commits them together.
			db.beginTransaction();
			// Prepare the insert statement
			String sql1 = "Insert into "+ SmartMuteData.SURE_MUTE_CALENDAR_EVENTS_TABLE +" ("+
					SmartMuteData.C_EVENT_NAME +","+ SmartMuteData.C_DTSTART_TIME +","+ SmartMuteData.C_DTEND_TIME+","+ 
					SmartMuteData.C_START_TIME +","+ SmartMuteData.C_END_TIME+","+ SmartMuteData.C_TIME_ZONE+","+ SmartMuteData.C_RRULE+
					") values(?,?,?,?,?,?,?)";
			// Compiled once and re-bound for each row, matching the seven placeholders in order.
			SQLiteStatement stmt = db.compileStatement(sql1);
			String calendarEventWithOccurence = "";
			for (String calendarEvent : eventsData) {
				calendarEventWithOccurence = "";
				long startEventAtMidNightDateTimeInMilliseconds = 0;
				long endEventAtMidNightDateTimeInMilliseconds = 0;
				long startTimeInMillilseconds = 0;
		    	long endTimeInMillilseconds = 0;
		    	String timeZone = ""; 
		    	String rRuleData = "";
				// Fields are separated by '^'
				StringTokenizer tokens = new StringTokenizer(calendarEvent, "^");																				
				// Each pass reads seven tokens; with fewer, nextElement throws, a non-numeric time
				// throws NumberFormatException, and an empty string skips the loop so "" and zeros
				// are bound.
				while (tokens.hasMoreElements()) {
					calendarEventWithOccurence = tokens.nextElement().toString();
					startEventAtMidNightDateTimeInMilliseconds = Long.parseLong(tokens.nextElement().toString());
					endEventAtMidNightDateTimeInMilliseconds = Long.parseLong(tokens.nextElement().toString());
					startTimeInMillilseconds = Long.parseLong(tokens.nextElement().toString());
			    	endTimeInMillilseconds = Long.parseLong(tokens.nextElement().toString());
			    	timeZone = tokens.nextElement().toString(); 
			    	rRuleData = tokens.nextElement().toString();		
				}
				
				stmt.bindString(1, calendarEventWithOccurence);
				stmt.bindLong(2, startEventAtMidNightDateTimeInMilliseconds);
				stmt.bindLong(3, endEventAtMidNightDateTimeInMilliseconds);
				stmt.bindLong(4, startTimeInMillilseconds);
				stmt.bindLong(5, endTimeInMillilseconds);
				stmt.bindString(6, timeZone);
				stmt.bindString(7, rRuleData);
				
				stmt.execute();
				totalRecordsInserted = totalRecordsInserted +1;
			}
			// Marking success before endTransaction is what makes the inserts commit.
			db.setTransactionSuccessful();
			db.endTransaction();	
			db.close();			
		}else{
			// The handle is kept in calendarEventsDB while the returned cursor is in use.
			calendarEventsDB = dbHelper.getReadableDatabase();
			String[] whereArgs = new String[] {Long.toString(startInMilliseconds), Long.toString(endInMilliseconds), timezone, rRule};	
			String whereClause = String.format("%s=? AND %s=? AND %s=? AND %s=?", SmartMuteData.C_DTSTART_TIME, SmartMuteData.C_DTEND_TIME,
					SmartMuteData.C_TIME_ZONE, SmartMuteData.C_RRULE);
			c = calendarEventsDB.query(SURE_MUTE_CALENDAR_EVENTS_TABLE, null, whereClause, whereArgs, null, null, SmartMuteData.C_START_TIME+" ASC");
		}
		return c;
	}	
	
/**
 * Returns all cached calendar rows sorted by event name, with the handle kept in calendarEventsDB.
 */
public Cursor getCalendarEvents(){
	calendarEventsDB = dbHelper.getReadableDatabase();																							
	Cursor c = calendarEventsDB.query(SURE_MUTE_CALENDAR_EVENTS_TABLE, null, null, null, null, null, SmartMuteData.C_EVENT_NAME+" ASC");
	return c;	
}	

}
