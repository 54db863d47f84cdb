/*
 * Covers the heartbeat alarm, the log viewer and the places list. The heartbeat test fires the
 * alarm that AlarmScheduler sets, then checks that HeartbeatReceiver appended to the log and
 * scheduled the next alarm.
 */
package com.pritetec.cipclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends CipTestSupport {

    @Test
    public void theHeartbeatLogsALineAndSetsTheNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The time is taken before scheduling so the trigger time can be checked against a lower
        // bound.
        long before = System.currentTimeMillis();
        AlarmScheduler.scheduleHeartbeat(app, 15, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay of 15 is read as minutes: 15 × 60 × 1000 = 900000 ms after the call, at least.
        assertTrue(alarm.triggerAtTime >= before + 15 * 60 * 1000);
        assertEquals(HeartbeatReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm runs the receiver, which logs the line and reschedules using the delay
        // carried in the intent.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new LogFile().readLog(app).endsWith(" heartbeat\r\n"));
        assertEquals(15, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("KEY_DELAY", 0));
    }

    @Test
    public void theLogViewerShowsTheLogAndItsButtonEmptiesIt() {
        LogFile log = new LogFile();
        log.appendLog(app, "prima");
        log.appendLog(app, "seconda");
        LeggiLog viewer = Robolectric.setupActivity(LeggiLog.class);
        // Each appended line ends with CRLF.
        assertEquals("prima\r\nseconda\r\n", ((TextView) viewer.findViewById(R.id.textlogviewer)).getText().toString());
        viewer.findViewById(R.id.btClearLog).performClick();
        assertEquals("", log.readLog(app));
    }

    @Test
    public void theLogViewerOpensBeforeAnyLogIsWritten() {
        // With no log written yet, the viewer opens and shows empty text.
        LeggiLog viewer = Robolectric.setupActivity(LeggiLog.class);
        assertEquals("", ((TextView) viewer.findViewById(R.id.textlogviewer)).getText().toString());
    }

    @Test
    public void thePlacesListShowsEveryComuneWithItsCode() {
        // Opening the topics screen first stores the places that Luoghi lists.
        Robolectric.setupActivity(ArgomentiActivity.class);
        Luoghi places = Robolectric.setupActivity(Luoghi.class);
        ListView list = places.findViewById(R.id.listaluoghi);
        assertEquals(12, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Milano", ((TextView) row.findViewById(R.id.txtCitta)).getText().toString());
        // The second row shows Milano and its code.
        assertEquals("015146", ((TextView) row.findViewById(R.id.txtCampo1)).getText().toString());
        assertEquals(0x99FFFFFF, ((ColorDrawable) row.getBackground()).getColor());
    }
}
