/*
 * Arms a one-shot wake-up alarm that broadcasts to HeartbeatReceiver after delayToNext minutes,
 * passing the delay, max and a fixed type of 2 as extras.
 */
package com.pritetec.cipclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {

    public static void scheduleHeartbeat(Context context, int delayToNext,int max)
    {
        Intent intent=new Intent(context, HeartbeatReceiver.class);

        intent.putExtra("KEY_DELAY",delayToNext);
        intent.putExtra("KEY_TYPE", 2);
        intent.putExtra("KEY_MAX",max);
        // The delay doubles as request code, so a later call with the same delay cancels and
        // replaces the earlier pending broadcast.
        PendingIntent pIntent=PendingIntent.getBroadcast(context, delayToNext, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(delayToNext*60*1000),pIntent);
    }

}
