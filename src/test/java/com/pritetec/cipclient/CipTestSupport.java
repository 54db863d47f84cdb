package com.pritetec.cipclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cipserv.CipServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in CIP server for each test and points the app at it. */
public abstract class CipTestSupport {
    CipServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        // The port actually opened is read back with port() for the URL below.
        server = new CipServer(0);
        // Points the app at this test's server; stopServer clears it so no later test reaches a
        // closed port.
        System.setProperty("cip.server", "http://127.0.0.1:" + server.port() + "/");
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps one instance a process, with the receivers of earlier tests.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        // With the static field null, the next getInstance builds a fresh manager.
        broadcastManager.set(null, null);
        // Tests expect "device-1" in server records and toasts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("cip.server");
    }

    /** Runs the services that were started, as Android would. */
    void runStartedServices() {
        Intent intent;
        // Each call takes one intent off the queue; services started by other services join it,
        // and the loop runs until it is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Start flags 0 and start id 1, as for a first plain start.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
                        intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms: about ten seconds, plus the time idling takes.
        for (int i = 0; i < 400; i++) {
            // Idle first, so results posted by background threads are applied before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** The class name of the activity that the context started last. */
    static String nextActivity(ContextWrapper context) {
        return shadowOf(context).getNextStartedActivity().getComponent().getClassName();
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog was shown; tests assert on that.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Run what the click posted, such as activity starts or new dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
