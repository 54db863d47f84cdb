/*
 * Tests the user-data form opened from MainCip's menu: fields filled from the store, the
 * confirmation asked when data change, what the server receives, and field validation. openForm
 * first opens ArgomentiActivity so the places are stored. It then seeds one topic and a profile
 * and opens the form through the menu.
 */
package com.pritetec.cipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationDialogTest extends CipTestSupport {

    /**
     * Set by openForm, which each test calls first.
     */
    MessageDbHelper store;

    /** Copies the places as the topics screen does, stores a profile and opens the form from the menu. */
    Dialog openForm() {
        // Opening the topics screen stores the places that the form needs to turn a code into a
        // name and back.
        Robolectric.setupActivity(ArgomentiActivity.class);
        store = new MessageDbHelper(app);
        store.insertTopic("1", "Allerta meteo", "1");
        // Eight values in the order that getUserData returns them; index 4 is the first mobile
        // number and the last value is a place code.
        store.saveUserData(new String[]{"Mario", "Rossi", "Via Roma 1", "mario@example.it", "3331234567",
                "0612345678", "italiana", "058091"});
        MainCip main = Robolectric.setupActivity(MainCip.class);
        shadowOf(main).clickMenuItem(R.id.item4);
        return ShadowDialog.getLatestDialog();
    }

    static EditText field(Dialog form, int id) {
        return form.findViewById(id);
    }

    @Test
    public void changedDataAreConfirmedSentAndSaved() throws Exception {
        // Here the device is already known to the server; the next test, which lacks this entry,
        // gets the "not communicated" toast instead.
        server.devices.put("device-1", new ConcurrentHashMap<>());
        Dialog form = openForm();
        assertEquals("Mario", field(form, R.id.reg_edtNome).getText().toString());
        // The stored code is shown as the place name.
        assertEquals("Roma", field(form, R.id.reg_autoCTVLocalita).getText().toString());
        field(form, R.id.reg_edtCel1).setText("3339999999");
        form.findViewById(R.id.reg_btRegistra).performClick();
        // Changing a field makes the form ask for confirmation before it sends anything.
        assertEquals("ATTENZIONE!", dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Dati Aggiornati".equals(ShadowToast.getTextOfLatestToast()));
        // The server receives the new number and the place as a code, the store saves the number,
        // and the form closes.
        assertEquals("3339999999", server.devices.get("device-1").get("cel1"));
        assertEquals("058091", server.devices.get("device-1").get("loc"));
        assertEquals("3339999999", store.getUserData()[4]);
        assertFalse(form.isShowing());
    }

    @Test
    public void unchangedDataAreSentWithoutAskingAndNoregSaysNotCommunicated() throws Exception {
        Dialog form = openForm();
        form.findViewById(R.id.reg_btRegistra).performClick();
        // When nothing has changed, no confirmation dialog appears.
        assertNull(dialogTitle());
        waitFor(() -> "Dati Aggiornati ma non comunicati".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyOrBadFieldsShowErrorsAndSendNothing() throws Exception {
        Dialog form = openForm();
        // An empty name, an empty mail, a two-digit number and an unknown place must each fail
        // validation.
        field(form, R.id.reg_edtNome).setText("");
        field(form, R.id.reg_edtMail).setText("");
        field(form, R.id.reg_edtCel1).setText("12");
        field(form, R.id.reg_autoCTVLocalita).setText("Atlantide");
        form.findViewById(R.id.reg_btRegistra).performClick();
        assertEquals("Inserisci il nome!", field(form, R.id.reg_edtNome).getError().toString());
        assertEquals("Devi scrivere un indirizzo EMAIL valido", field(form, R.id.reg_edtMail).getError().toString());
        assertNotNull(field(form, R.id.reg_edtCel1).getError());
        assertNotNull(field(form, R.id.reg_autoCTVLocalita).getError());
        // A pause and an idle would give any send time to raise a toast; none must appear, and the
        // store keeps the old name.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals("Mario", store.getUserData()[0]);
    }
}
