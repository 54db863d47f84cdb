package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.UUID;

/**
 * Stand-in for push delivery (Firebase Cloud Messaging). The service is started like any Android
 * service: a start intent that carries "token" hands that new token to onNewToken(); any other
 * start intent becomes a RemoteMessage, handed to onMessageReceived() off the main thread. getPushToken makes this install's
 * token once, keeps it in the app's preferences and hands a new one to the app's service declared
 * for com.google.firebase.MESSAGING_EVENT.
 */
public class FirebaseMessagingService extends Service {

    static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent.getStringExtra(EXTRA_TOKEN);
        if (token != null) {
            onNewToken(token);
        } else {
            final RemoteMessage message = new RemoteMessage(intent.getExtras());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(message);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    public static String getPushToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String token = preferences.getString(EXTRA_TOKEN, null);
        if (token == null) {
            // A local random UUID; real push tokens are issued by the Firebase servers.
            token = UUID.randomUUID().toString();
            preferences.edit().putString(EXTRA_TOKEN, token).apply();
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setPackage(context.getPackageName()).putExtra(EXTRA_TOKEN, token);
            ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
            context.startService(intent.setClassName(context, service.serviceInfo.name));
        }
        return token;
    }
}
