package com.normera.mutepro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles two requests: type 100 deletes every synced event, and any other value, including a
 * missing extra that defaults to 0, syncs all calendars.
 */
public class CalendarSyncService extends IntentService {

	final static String TAG = "CalendarSyncService";
	
	/**
	 * This field is what the sync method actually tests; its calendarType parameter is never read.
	 */
	int request;
	
	SmartMuteApplication application;
	
	Context mContext;
	
	public CalendarSyncService() {
		super("CalendarSyncService");
	}
	
	@Override
	public void onCreate(){
	    super.onCreate();
	    application = (SmartMuteApplication) getApplicationContext();
	    mContext = this;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		request = 0;
		if (extras != null) {
			if (extras.containsKey("sure_mute_calendar_sync_service_type")) {
				request = extras.getInt("sure_mute_calendar_sync_service_type");
			}
		}
		syncEventsInCalendar(request);
	}
	
	/**
	 * Synchronized so a delete pass and a sync pass on this instance cannot interleave.
	 */
	private synchronized void syncEventsInCalendar(int calendarType){
		// Request 100 deletes all sync'd events, anything else syncs the calendars
		if(request == SmartMuteApplication.DISABLE_SYNC){
			
			Cursor cursor = application.smartMuteData.query();
			
			while(cursor.moveToNext()){
				int eventSource = cursor.getInt(cursor.getColumnIndex("reserve_1"));
				
				// A reserve_1 of 0 marks an event that was entered by hand; any other value is
				// synced and has its alarm cancelled before its row is removed.
				if(eventSource != 0){
					//Event came from exchange or calendar sync, cancel scheduled future alarm	
					int eventID = cursor.getInt(cursor.getColumnIndex("_id"));
					application.cancelAlarm(getApplicationContext(), eventID);
					//Remove event item from database
					application.smartMuteData.deleteSmartMuteEntry(eventID, "mute_entries");
					Log.d(TAG,"Delete sync'd event id = " + eventID);
				}
			}
			
			cursor.close();
			SmartMuteData.closeEventRowDB();
			
		}else{
			
			Log.d(TAG,"syncEventsInCalendar() BEGIN");
			
			List<HashMap<String, Object>> mCalendarList = SmartMuteApplication.getCalendarProviders(mContext,SmartMuteApplication.GET_CALENDAR_EVENTS);
			List<HashMap<String, Object>> mCalendarEventList = new ArrayList<HashMap<String, Object>>();
			
			application.initializeLookUpStringsInCache(SmartMuteApplication.SUREMUTE_CALENDAR_SYNC_SERVICE);
			
			// Every provider cursor is drained and then closed; processImportEvent returns null
			// for rows that are not taken.
			for(int j=0;j<mCalendarList.size();j++){
				HashMap<String, Object>	mCalendarHashMap = mCalendarList.get(j);
				String calDisplayName = (String) mCalendarHashMap.get("Calendar_Display_Name");
				Cursor eventCursor = (Cursor) mCalendarHashMap.get("Calendar_Event_Cursor");
				
				while(eventCursor.moveToNext()){
					HashMap<String, Object> mCalendarEventHashMap;
					mCalendarEventHashMap = application.processImportEvent(calDisplayName, eventCursor,SmartMuteApplication.SUREMUTE_CALENDAR_SYNC_SERVICE);
	
					if(mCalendarEventHashMap != null){
						mCalendarEventList.add(mCalendarEventHashMap);
					}
				}
				
				eventCursor.close();	
			}
			
	        // The caller mode passed here matches the one passed to initializeLookUpStringsInCache
	        // and processImportEvent.
	        application.syncCalendarEvents(null, mCalendarEventList,SmartMuteApplication.SUREMUTE_CALENDAR_SYNC_SERVICE);
	        
			Log.d(TAG,"syncEventsInCalendar() END");
		}
		
		// The done broadcast is sent after both the delete and the sync paths, with the complete
		// status either way.
		Intent localIntent =
				new Intent("sure_mute_calendar_sync_service_broadcast");
		localIntent.putExtra("sure_mute_calendar_sync_service_status",
				SmartMuteApplication.CALENDAR_SYNC_SERVICE_COMPLETE);
		// Broadcast and let listener know that calendar sync is done
		this.sendBroadcast(localIntent);
	}

}
