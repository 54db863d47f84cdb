/*
 * Feeds push messages straight into MyGCMListenerService and checks the store, the notifications,
 * MainCip's list and the topic sync. The last two tests run the token registration service and
 * check where its broadcast lands. Notifications are looked up by the idi extra, which is 0 for
 * the sync message.
 */
package com.pritetec.cipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends CipTestSupport {

    /** Delivers a push message to the app's push service as the device would. */
    static void push(String price, String idi, String imglnk) {
        // The extras mirror a push payload: price holds the semicolon-separated content, idi
        // becomes the notification id, and imglnk varies per message.
        Intent intent = new Intent().putExtra("from", "sender").putExtra("price", price).putExtra("idi", idi)
                .putExtra("idc", "c1").putExtra("dt_insrz", "2026-12-20 18:00:00").putExtra("imglnk", imglnk);
        // The service is created and started right here, but results reach the list and the
        // notifications later, which is why the tests wait afterwards.
        Robolectric.buildService(MyGCMListenerService.class, intent).create().startCommand(0, 1);
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void anInserzioneIsStoredNotifiedAndListedOnce() throws Exception {
        MainCip main = Robolectric.setupActivity(MainCip.class);
        ListView list = main.findViewById(R.id.listArgomenti);
        push("Titolo;testo;Roma;2", "7", "2");
        waitFor(() -> list.getAdapter().getCount() > 0);
        // A single push must produce exactly one stored message and one list row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, new MessageDbHelper(app).getMessages().size());
        assertEquals(R.drawable.allertaarancionetonda, notification(7).getSmallIcon().getResId());
        // A second push with its own id must leave the first notification's icon unchanged.
        push("Altro;testo;Roma;3", "8", "3");
        waitFor(() -> notification(8) != null);
        assertEquals(R.drawable.allertaarancionetonda, notification(7).getSmallIcon().getResId());
    }

    @Test
    public void aMessageWithAnEmptyPriceIsSkipped() throws Exception {
        // A message with an empty price is dropped: nothing is stored and no notification is
        // posted.
        push(new String(""), "9", "1");
        // There is no event to wait for, so a fixed pause gives background work time to run before
        // the check.
        Thread.sleep(500);
        assertEquals(0, new MessageDbHelper(app).getMessages().size());
        assertNull(notification(9));
    }

    @Test
    public void theTopicSyncMessageReloadsTopicsKeepingTheChoice() throws Exception {
        MessageDbHelper store = new MessageDbHelper(app);
        store.insertTopic("3", "Protezione civile", "1");
        store.insertTopic("4", "Sanità", "0");
        Robolectric.setupActivity(MainCip.class);
        // Price "0" with idi "0" is treated as the topic sync message rather than as an
        // inserzione.
        push("0", "0", "0.0");
        waitFor(() -> "Aggiornamento automatico App effettuato!".equals(ShadowToast.getTextOfLatestToast()));
        // Topic 3 stays chosen after the reload and sits third among the server's five topics.
        assertEquals("00100", store.getTopicFlagsString());
        assertTrue(notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith("Aggiornamento automatico argomenti effettuato!"));
        // The sync does not store an inserzione.
        assertEquals(0, store.getMessages().size());
    }

    @Test
    public void aTopicSyncThatCannotReachTheServerKeepsTheTopicsAndChoice() throws Exception {
        MessageDbHelper store = new MessageDbHelper(app);
        store.insertTopic("3", "Protezione civile", "1");
        store.insertTopic("4", "Sanità", "0");
        // With the server down, the two stored topics and their flags survive, giving "10".
        server.stop();
        push("0", "0", "0.0");
        waitFor(() -> notification(0) != null);
        assertEquals("10", store.getTopicFlagsString());
    }

    @Test
    public void theNewTokenIsRegisteredAndShown() throws Exception {
        MainCip main = Robolectric.setupActivity(MainCip.class);
        // Running the started services registers the token with the server, and MainCip's display
        // shows the same token.
        runStartedServices();
        waitFor(() -> server.devices.containsKey("device-1") && server.devices.get("device-1").containsKey("regId"));
        String token = server.devices.get("device-1").get("regId");
        assertEquals(token, ((TextView) main.findViewById(R.id.display)).getText().toString());
    }

    @Test
    public void aDestroyedMainCipNoLongerReceivesTheToken() throws Exception {
        ActivityController<MainCip> controller = Robolectric.buildActivity(MainCip.class).setup();
        TextView display = controller.get().findViewById(R.id.display);
        // After destroy the activity no longer receives the broadcast, so the display stays empty.
        controller.destroy();
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", display.getText().toString());
    }
}
