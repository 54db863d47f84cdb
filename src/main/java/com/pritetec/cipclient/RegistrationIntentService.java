package com.pritetec.cipclient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Gets this device's push token and announces it with the in-app broadcast "registrationComplete"
 * (extra "Token"). A new token also reaches MyGCMListenerService, which registers it with the
 * server.
 */
public class RegistrationIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("Token", FirebaseMessagingService.getPushToken(this));
        // Only receivers registered with LocalBroadcastManager in this process hear
        // "registrationComplete".
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        // All the work is done inside onStartCommand, so the service stops at once;
        // START_NOT_STICKY keeps Android from restarting it after it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
