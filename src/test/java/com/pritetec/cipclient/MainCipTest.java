/*
 * Exercises the main inserzioni screen and its menu: the first-run prompt, start on boot, the info
 * screens, list reloads from the store and from the server, row taps and the adhesion button.
 * Tests seed MessageDbHelper directly when they need a starting state. They read the results from
 * the list adapter, the latest dialog or toast, or the maps the server records. Network work is
 * awaited with waitFor, while purely local actions are asserted at once.
 */
package com.pritetec.cipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainCipTest extends CipTestSupport {

    /** Topics in name order with flags 1,0,0,0,1 and Roma as the chosen place. */
    void chooseTopicsAndRoma() {
        // Stores five topics with flags 1,0,0,0,1 and the place code that the other tests show as
        // Roma, so a fetch asks the server for these choices.
        MessageDbHelper store = new MessageDbHelper(app);
        String[][] topics = {{"1", "Allerta meteo", "1"}, {"2", "Eventi e manifestazioni", "0"},
                {"3", "Protezione civile", "0"}, {"4", "Sanità", "0"}, {"5", "Traffico e viabilità", "1"}};
        for (String[] topic : topics) {
            store.insertTopic(topic[0], topic[1], topic[2]);
        }
        store.insertPreference("058091");
    }

    @Test
    public void firstRunAsksForTopicsAndOpensArgomenti() {
        MainCip main = Robolectric.setupActivity(MainCip.class);
        // The test only checks that the token registration service was requested first; it does
        // not run it.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Setup also schedules an alarm.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // With nothing stored, the app warns the user, and the positive button leads to
        // ArgomentiActivity.
        assertEquals("ATTENZIONE !", dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ArgomentiActivity.class.getName(), nextActivity(main));
    }

    @Test
    public void bootOpensMainCip() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to the boot receiver; the activity it starts is recorded
        // on the application context.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainCip.class.getName(), nextActivity(app));
    }

    @Test
    public void infoAndPrivacyShowTheirTexts() {
        MainCip main = Robolectric.setupActivity(MainCip.class);
        shadowOf(main).clickMenuItem(R.id.item3);
        // The activity is built from the intent the menu item actually started, so its extras
        // arrive as they would in the app.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) info.findViewById(R.id.txtLocLista)).getText().toString().contains("inserzioni"));
        shadowOf(main).clickMenuItem(R.id.item5);
        InfoPrivacyActivity privacy = Robolectric.buildActivity(InfoPrivacyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) privacy.findViewById(R.id.textView)).getText().toString().contains("token"));
    }

    @Test
    public void sortReloadsTheListFromTheStore() {
        MainCip main = Robolectric.setupActivity(MainCip.class);
        ListView list = main.findViewById(R.id.listArgomenti);
        assertEquals(0, list.getAdapter().getCount());
        // The message is stored after setup, so the list shows it only once the sort button
        // reloads from the store.
        new MessageDbHelper(app).insertMessage("2026-12-01 08:00:00", "101", "A;b;Roma;1", "2026-12-20 18:00:00", "", "1", "");
        main.findViewById(R.id.btOrdina).performClick();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void fetchReplacesTheListWithTheServersInserzioni() throws Exception {
        chooseTopicsAndRoma();
        // An old inserzione for another place must disappear, since after the fetch the list holds
        // only the server's two items.
        new MessageDbHelper(app).insertMessage("2026-01-01 08:00:00", "1", "Vecchia;x;Bari;1", "2026-01-02 08:00:00", "", "1", "");
        MainCip main = Robolectric.setupActivity(MainCip.class);
        ListView list = main.findViewById(R.id.listArgomenti);
        shadowOf(main).clickMenuItem(R.id.item2);
        // Waiting until the first row mentions id 102 ensures the server's list is shown rather
        // than the earlier local one.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(0).toString().contains("102"));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Allerta temporali", ((TextView) row.findViewById(R.id.TitoloMessaggio)).getText().toString());
        assertEquals("Roma", ((TextView) row.findViewById(R.id.txtLocNome)).getText().toString());
        // The expiry is shown as day-month-year, without the time.
        assertEquals("20-12-2026", ((TextView) row.findViewById(R.id.txtScadData)).getText().toString());
        // For this row the test expects the orange round alert drawable.
        assertEquals(R.drawable.allertaarancionetonda,
                shadowOf(((ImageView) row.findViewById(R.id.imgTipo)).getDrawable()).getCreatedFromResId());
        // The two rows get different translucent backgrounds (alpha 0x99): white for the second
        // and a yellow tint for the first.
        assertEquals(0x99FFFFFF, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(0x99FBFFBC, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
    }

    @Test
    public void fetchWithoutServerSaysSo() throws Exception {
        // Stopping the server before setup makes the fetch fail, which must show the retry toast.
        server.stop();
        MainCip main = Robolectric.setupActivity(MainCip.class);
        shadowOf(main).clickMenuItem(R.id.item2);
        waitFor(() -> "Errore recupero messaggi, ritenta!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tapOnARowOpensTheInserzionePage() throws Exception {
        // The price field is split on semicolons; the title comes first and the place third.
        new MessageDbHelper(app).insertMessage("2026-12-01 08:00:00", "101", "Allerta temporali;x;Roma;2", "2026-12-20 18:00:00", "", "2", "");
        MainCip main = Robolectric.setupActivity(MainCip.class);
        ListView list = main.findViewById(R.id.listArgomenti);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A tap records the row's expiry in the display before the page opens.
        assertEquals("Ultimo selezionato:20-12-2026 18:00:00", ((TextView) main.findViewById(R.id.display)).getText().toString());
        WebviewAct page = Robolectric.buildActivity(WebviewAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The URL carries the inserzione id as var1, and the local server answers it with a page
        // containing the title.
        assertTrue(url.endsWith("cipserv/visinserzmob.php?action=visualizza_inserzione&var1=101"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h2>Allerta temporali</h2>"));
        }
    }

    @Test
    public void aderiscoToastsTheServersAnswerOrThatNothingWasSent() throws Exception {
        MainCip main = Robolectric.setupActivity(MainCip.class);
        // The adhesion button sends the device id, and the server's answer, including the number
        // of adherents, comes back as a toast.
        main.findViewById(R.id.btnPostOnFB).performClick();
        waitFor(() -> "Grazie dispositivo device-1, adesione registrata. Aderenti: 1".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.adhesions.contains("device-1"));
        // With the server stopped, the same button toasts that nothing was sent.
        server.stop();
        main.findViewById(R.id.btnPostOnFB).performClick();
        waitFor(() -> "Non ho inviato nulla".equals(ShadowToast.getTextOfLatestToast()));
    }
}
