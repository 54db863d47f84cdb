/*
 * Drives the topics-and-places screen under Robolectric against the local CIP server that
 * CipTestSupport starts for each test. Each test builds the activity and uses waitFor until the
 * server's topic list or the filtered city drop-down is filled. It then acts through views,
 * dialogs and menu items. Finally it reads the topic flags and city codes back from a fresh
 * MessageDbHelper on the same application context, or reads what the server recorded for the
 * device.
 */
package com.pritetec.cipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArgomentiActivityTest extends CipTestSupport {

    /**
     * Right after setup the adapter can still be null, which is why some waits check for null
     * before counting rows.
     */
    static ListView topics(ArgomentiActivity activity) {
        return activity.findViewById(R.id.listArgomentiScelta);
    }

    /** Types the name, waits for the filtered drop-down and picks its first entry. */
    static void pickCity(ArgomentiActivity activity, String name) throws InterruptedException {
        AutoCompleteTextView input = activity.findViewById(R.id.autoCompleteTextView1);
        input.setText(name);
        // Filtering runs asynchronously, so the wait ends only when exactly one suggestion is left
        // and it equals the typed name; clicking earlier could pick another place.
        waitFor(() -> input.getAdapter().getCount() == 1 && name.equals(input.getAdapter().getItem(0)));
        // The listener is called directly with a throwaway ListView sharing the input's adapter,
        // so position 0 resolves to the single filtered suggestion without opening the popup.
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(input.getAdapter());
        input.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
    }

    @Test
    public void topicsComeFromTheServerAndATapStoresTheFlag() throws Exception {
        ArgomentiActivity activity = Robolectric.setupActivity(ArgomentiActivity.class);
        ListView list = topics(activity);
        // The row can only be built once all five topics from the server have arrived.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        CheckBox box = list.getAdapter().getView(0, null, list).findViewById(R.id.ckArgomento);
        assertEquals("Allerta meteo", box.getText().toString());
        // The flag string has one character per topic in list order, so ticking the first of five
        // gives "10000".
        box.performClick();
        assertEquals("10000", new MessageDbHelper(app).getTopicFlagsString());
    }

    @Test
    public void storedTopicsAreReloadedOnSiAndKeptOnNo() throws Exception {
        MessageDbHelper store = new MessageDbHelper(app);
        // The server does not send this topic, so storing it makes the saved list six long and
        // makes the screen ask whether to reload.
        store.insertTopic("9", "Argomento ritirato", "1");
        ArgomentiActivity keep = Robolectric.setupActivity(ArgomentiActivity.class);
        assertEquals("Elenco Argomenti", dialogTitle());
        // Answering no keeps the stored list: the server's five plus this extra topic gives six.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> topics(keep).getAdapter().getCount() == 6);

        ArgomentiActivity reload = Robolectric.setupActivity(ArgomentiActivity.class);
        waitFor(() -> topics(reload).getAdapter() != null && topics(reload).getAdapter().getCount() == 6);
        // Answering yes replaces the stored topics with the server's five, drops the extra one and
        // clears every flag, hence "00000".
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> topics(reload).getAdapter().getCount() == 5);
        assertEquals("00000", store.getTopicFlagsString());
    }

    @Test
    public void aPlaceIsAddedOnceAndRemovedFromTheMenu() throws Exception {
        ArgomentiActivity activity = Robolectric.setupActivity(ArgomentiActivity.class);
        // Twelve places are offered before anything is typed.
        assertEquals(12, ((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView1)).getAdapter().getCount());
        pickCity(activity, "Roma");
        assertEquals("CITTA' Roma AGGIUNTA!", dialogTitle());
        // Picking Roma a second time is refused, so the cities string holds its code once,
        // followed by a dash.
        pickCity(activity, "Roma");
        assertEquals("CITTA' Roma GIA' INSERITA!", dialogTitle());
        MessageDbHelper store = new MessageDbHelper(app);
        assertEquals("058091-", store.getCitiesString());

        shadowOf(activity).clickMenuItem(R.id.item2);
        Dialog places = ShadowDialog.getLatestDialog();
        ListView list = places.findViewById(R.id.listView1);
        assertEquals("Roma", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Tapping the row and confirming removes the place from the store and from the dialog's
        // list at the same time.
        list.performItemClick(null, 0, 0);
        assertEquals("Elimina località", dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", store.getCitiesString());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void confirmSendsTheChoicesAndOpensMainCip() throws Exception {
        ArgomentiActivity activity = Robolectric.setupActivity(ArgomentiActivity.class);
        waitFor(() -> topics(activity).getAdapter().getCount() == 5);
        // The flag is set in the store after the list loads, so the string sent to the server,
        // "00100", marks the third of the five topics.
        new MessageDbHelper(app).updateTopicFlag("3", "1");
        pickCity(activity, "Napoli");
        activity.findViewById(R.id.btChiudiCancellaLocalita).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The server files the device under the ANDROID_ID that CipTestSupport sets.
        waitFor(() -> server.devices.containsKey("device-1"));
        Map<String, String> held = server.devices.get("device-1");
        assertEquals("00100", held.get("argomenti"));
        assertEquals("063049-", held.get("aree_interesse"));
        // This screen does not send a registration id.
        assertFalse(held.containsKey("regId"));
        assertEquals(MainCip.class.getName(), nextActivity(activity));
        // The menu's item1 also leads to MainCip.
        shadowOf(activity).clickMenuItem(R.id.item1);
        assertEquals(MainCip.class.getName(), nextActivity(activity));
    }
}
