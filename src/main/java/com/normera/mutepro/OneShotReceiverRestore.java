package com.normera.mutepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

public class OneShotReceiverRestore extends BroadcastReceiver
{
    final static String TAG = "OneShotReceiverRestore";


    /**
     * Handles all broadcast messages sent to OneShotReceiverRestore
     * Alarm events are passed to the application
     *
     * @param context
     * @param intent the broadcast message
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A mute-now broadcast restores the normal ringer directly,
        // any other alarm is handed to the application as an end-of-mute event
        Bundle bundle = intent.getExtras();
        // A broadcast carrying the mute_now key clears a mute-now. It restores the normal ringer
        // and clears the time mute flag without going through the application.
        if (bundle.containsKey("com.normera.mutepro.mute_now"))
        {
            SmartMuteApplication.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            SmartMuteApplication.putBooleanToPersistentStore("TimeMuteEventActive", false);
        }
        else
        {
            SmartMuteApplication application = (SmartMuteApplication)context.getApplicationContext();
            // All other alarms go to the application as END_MUTE_EVENT. The tag identifies this
            // receiver as the source.
            application.handleAlarmEvent(context, intent, TAG, SmartMuteApplication.END_MUTE_EVENT);
        }
    }

}
