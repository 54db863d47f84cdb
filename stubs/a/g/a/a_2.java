package a.g.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the in-app broadcast manager under its shrunk library name: broadcasts that stay
 * inside the app and reach each matching receiver on the main thread.
 */
public class a_2 {

    private static a_2 instance;
    private final Context app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private a_2(Context app) {
        this.app = app;
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new a_2(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void a(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized void a(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().match(app.getContentResolver(), intent, false, "a_2") >= 0) {
                matching.add(entry.getKey());
            }
        }
        for (final BroadcastReceiver receiver : matching) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(app, intent);
                }
            });
        }
    }
}
