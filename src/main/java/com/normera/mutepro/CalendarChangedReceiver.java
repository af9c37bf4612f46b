/*
 * Starts CalendarSyncService with no extras when a broadcast arrives and the stored
 * SyncCalendarMode flag is true; with the flag false or unset, the broadcast is ignored.
 */
package com.normera.mutepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalendarChangedReceiver extends BroadcastReceiver {

	final static String TAG = "CalendarChangedReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean mSyncCalendarEventsMode = SmartMuteApplication.getBooleanFromPersistentStore("SyncCalendarMode", false);
		
		if(mSyncCalendarEventsMode){
			Intent calenderSyncIntent = new Intent(context, CalendarSyncService.class);
			context.startService(calenderSyncIntent);
		}
		
	}

}
