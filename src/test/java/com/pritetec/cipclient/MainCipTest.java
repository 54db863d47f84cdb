package com.pritetec.cipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainCipTest extends CipTestSupport {

    @Test
    public void firstRunAsksForTopicsAndOpensArgomenti() {
        MainCip main = Robolectric.setupActivity(MainCip.class);
        assertEquals("ATTENZIONE !", dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ArgomentiActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootOpensMainCip() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(MainCip.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
