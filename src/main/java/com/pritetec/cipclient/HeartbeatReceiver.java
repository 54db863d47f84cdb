package com.pritetec.cipclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fired by the alarm that AlarmScheduler sets: writes a line to the app log and sets the next
 * alarm with the same delay and max.
 */
public class HeartbeatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        new LogFile().appendLog(context, sdf.format(new Date()) + " heartbeat");
        // The delay and max come from the firing intent, so each alarm repeats the values it was
        // set with; 15 and 60 apply only when an extra is missing.
        AlarmScheduler.scheduleHeartbeat(context, intent.getIntExtra("KEY_DELAY", 15),
                intent.getIntExtra("KEY_MAX", 60));
    }
}
