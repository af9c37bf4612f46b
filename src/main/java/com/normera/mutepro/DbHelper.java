/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, which calls onCreate on
 * first open and onUpgrade when the stored version is below the one given to the constructor.
 * onCreate builds five tables: mute_entries, sure_mute_main, sure_mute_event,
 * sure_mute_calendar_event and sure_mute_location, the last through createLocationTable. onUpgrade
 * reuses createLocationTable and createCalendarEventTable so databases at versions 1 and 2 gain
 * the tables they lack. Each schema is assembled with String.format, pairing every %s in the
 * template with one column name in order.
 */
package com.normera.mutepro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

	public static final String TAG = "DbHelper";

	public DbHelper(Context context) {
		// Version 3: changing DB_Version calls onUpgrade, which only handles the moves from 1 to
		// 3 and from 2 to 3.
		super(context, SmartMuteData.DB_Name, null, SmartMuteData.DB_Version);
	}
	
	/**
	 * SQLite3 Data Type:
	 * NULL 
	 * INTEGER 
	 * REAL
	 * TEXT
	 * BLOB
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// 34 placeholders, one per name below: _id plus 33 columns. String.format throws if a name
		// is missing and silently drops extra names, so a new column needs both a %s and its name
		// at the same position. SQLite gives the type names int and text INTEGER and TEXT
		// affinity.
		String sql = "create table " + "mute_entries" 
				  + String.format("(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int,"
				  			    + "%s int, "
				  			    + "%s text,"
				  			    + "%s int,"
				  			    + "%s int,"
				  			    + "%s int,"
				  			    + "%s int,"
				  			    + "%s int,"
				  			    + "%s int,"
				  			    + "%s int,"
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int)"
				  			    , "_id"
				  			    ,"description" 
				  			    ,"start_time"
				  			    ,"end_time" 
				  			    ,"repeat_until"
				  			    ,"calendar_source"
								,"last_update_date"
								,"reserve_1"
								,"reserve_2"
								,"reserve_3"
								,"reserve_4"
								,"reserve_5"
								,"ringerMode"
								,"active"
								,"next_trigger_time"
								,"repeat_mode"
								,"event_name"
								,"timezone"
								,"event_rrule"
								,"suremute_text_1"
				  				,"suremute_text_2"
				  				,"suremute_text_3"
				  				,"suremute_text_4"
				  				,"suremute_text_5"
				  				,"suremute_val_1"
				  				,"suremute_val_2"
				  				,"suremute_val_3"
				  				,"suremute_val_4"
				  				,"suremute_val_5"
				  				,"suremute_val_6"
				  				,"suremute_val_7"
				  				,"suremute_val_8"	
				  				,"suremute_val_9"	
				  				,"suremute_val_10");
		Log.d(TAG, "create table with SQL = " + sql);
		// SQLiteOpenHelper runs onCreate inside a transaction, so an exception from any of these
		// statements leaves no partial schema behind.
		db.execSQL(sql);
		
		// main_reserve_1 is the only NOT NULL column in any table created here, so every insert
		// into sure_mute_main must supply it.
		sql = "create table " + "sure_mute_main" 
				  + String.format("(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				  			    + "%s INTEGER NOT NULL, "
				  			    + "%s int, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int)"
				  			    , "_id"
								,"main_reserve_1"
								,"main_reserve_2"
								,"suremute_text_1"
				  				,"suremute_text_2"
				  				,"suremute_text_3"
				  				,"suremute_text_4"
				  				,"suremute_text_5"
				  				,"suremute_val_1"
				  				,"suremute_val_2"
				  				,"suremute_val_3"
				  				,"suremute_val_4"
				  				,"suremute_val_5");
		Log.d(TAG, "create table with SQL = " + sql);
		db.execSQL(sql);
		
		// 18 columns, with latitute and longitute stored as real and trigger_time as int.
		sql = "create table " + "sure_mute_event" 
				  + String.format("(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				  			    + "%s int, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s real, "
				  			    + "%s real, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int)"
									, "_id"
									, "mute_event_id"
									, "event_name"
									, "description"
									, "trigger_time"
									, "timezone"
									, "ringerMode"
									, "event_status"
									, "latitute"
									, "longitute"
									, "suremute_text_1"
									, "suremute_text_2"
									, "suremute_text_3"
									, "suremute_val_1"
									, "suremute_val_2"
									, "suremute_val_3"
									, "suremute_val_4"
									, "suremute_val_5");
		Log.d(TAG, "create table with SQL = " + sql);
		db.execSQL(sql);
		
		// Must stay identical to the statement in createCalendarEventTable, or fresh installs and
		// upgraded databases end up with different sure_mute_calendar_event schemas.
		sql = "create table " + "sure_mute_calendar_event" 
				  + String.format("(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int,"
								+ "%s int, "
								+ "%s int, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int)"
									, "_id"
									, "event_name"
									, "dtstart"
									, "dtend"
									, "start_time"
									, "end_time"
									, "timezone"
									, "event_rrule"
									, "suremute_text_1"
								  	, "suremute_text_2"
								  	, "suremute_text_3"
								  	, "suremute_val_1"
								  	, "suremute_val_2"
								  	, "suremute_val_3"
								  	, "suremute_val_4"
								  	, "suremute_val_5");
		Log.d(TAG, "create table with SQL = " + sql);
		db.execSQL(sql);
		
		// Shares one definition with the upgrade path.
		createLocationTable(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Only the exact pairs 1 to 3 and 2 to 3 are handled. Any other pair, such as 1 to 2,
		// changes no schema, yet SQLiteOpenHelper still records the new version afterwards.
		if(oldVersion == 1 && newVersion == 3){
			createLocationTable(db);
			// Called after sure_mute_location exists and before the calendar event table is
			// created, with the same version pair.
			SmartMuteData.onDBUpgrade(db, oldVersion, newVersion);
			//create Calendar Event Table
			createCalendarEventTable(db);
		}else if(oldVersion == 2 && newVersion == 3){
			// Adds only the calendar event table and relies on sure_mute_location being present
			// already; a plain create table throws if its table exists.
			createCalendarEventTable(db);
		}
	}
	
	void createLocationTable(SQLiteDatabase db){
		// 27 columns. suremute_val_1 to 5 are real here while suremute_val_6 to 10 are int.
		// BootReceiver treats a geofence_status of 1 as enabled and writes 0 to disable a row.
		String sql = "create table " + "sure_mute_location" 
				  + String.format("(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s real, "
				  			    + "%s real, "
				  			    + "%s real, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s real, "
				  			    + "%s real, "
				  			    + "%s real, "
				  			    + "%s real, "
				  			    + "%s real, "	
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int)"
									, "_id"
									, "name"
									, "description"
									, "address"
									, "latitute"
									, "longitute"
									, "geofence_radius"
									, "geofence_expiration_duration"
									, "geofence_transition_type"
									, "geofence_status"
									, "ringerMode"
									, "custom_radius"
									, "suremute_text_1"
								  	, "suremute_text_2"
								  	, "suremute_text_3"
								  	, "suremute_text_4"
								  	, "suremute_text_5"
								  	, "suremute_val_1"
								  	, "suremute_val_2"
								  	, "suremute_val_3"
								  	, "suremute_val_4"
								  	, "suremute_val_5"
								  	, "suremute_val_6"
								  	, "suremute_val_7"
								  	, "suremute_val_8"
								  	, "suremute_val_9"
								  	, "suremute_val_10");
		Log.d(TAG, "create table with SQL = " + sql);
		db.execSQL(sql);
	}
	
	/**
	 * Within this class only onUpgrade calls this; onCreate builds the same table with its own
	 * copy of the statement.
	 */
	void createCalendarEventTable(SQLiteDatabase db){
		String sql = "create table " + "sure_mute_calendar_event" 
				  + String.format("(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int,"
								+ "%s int, "
								+ "%s int, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s text, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int, "
				  			    + "%s int)"
									, "_id"
									, "event_name"
									, "dtstart"
									, "dtend"
									, "start_time"
									, "end_time"
									, "timezone"
									, "event_rrule"
									, "suremute_text_1"
								  	, "suremute_text_2"
								  	, "suremute_text_3"
								  	, "suremute_val_1"
								  	, "suremute_val_2"
								  	, "suremute_val_3"
								  	, "suremute_val_4"
								  	, "suremute_val_5");
		Log.d(TAG, "create table with SQL = " + sql);
		db.execSQL(sql);
	}
}
