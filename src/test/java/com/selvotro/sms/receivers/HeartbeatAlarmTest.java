/*
 * Drives the heartbeat alarm through Robolectric's alarm and connectivity shadows. An online tick
 * sends a heartbeat and diagnostics and reschedules at the interval the server returns. An offline
 * tick stores a heartbeat record in the local database, which is sent in a batch once a network
 * returns. A tick with the gateway disabled schedules nothing. fireAlarm and minutesToNextAlarm
 * read the next scheduled alarm, so a test must have one scheduled before calling them.
 */
package com.selvotro.sms.receivers;

import static com.selvotro.sms.TestSupport.offMain;
import static com.selvotro.sms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.selvotro.sms.AppTest;
import com.selvotro.sms.TestSupport;
import com.selvotro.sms.database.local.AppDatabase;
import com.selvotro.sms.helpers.SharedPreferenceHelper;
import com.selvotro.sms.stubs.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class HeartbeatAlarmTest extends AppTest {
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void fireAlarm() {
        // Fires the pending alarm, then idles the main looper so that the receiver's main-thread
        // work has run before the test checks anything.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long minutesToNextAlarm() {
        // Rounds to whole minutes so that time spent in the test does not matter: a trigger
        // 299,000 ms ahead gives 4.98, which rounds to 5.
        return Math.round((alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 60_000.0);
    }

    @Test
    public void onlineTickSendsHeartbeatAndDiagnosticsAndChainsAtServerInterval() throws Exception {
        StandInServer.Device device = TestSupport.startedGateway();
        // The server will answer heartbeats with a 15-minute interval, while the first alarm still
        // uses the default of 5.
        device.heartbeatIntervalMinutes = 15;
        HeartbeatAlarmReceiver.restoreOrRepairAlarm(app);
        assertEquals(5, minutesToNextAlarm());

        fireAlarm();
        waitFor(() -> !device.heartbeats.isEmpty() && !device.diagnostics.isEmpty());
        // The interval from the reply is stored as HEARTBEAT_INTERVAL_MINUTES. The next alarm is
        // checked only after that value has changed from 5 to 15.
        waitFor(() -> SharedPreferenceHelper.getSharedPreferenceInt(app, "HEARTBEAT_INTERVAL_MINUTES", 5) == 15);
        assertTrue(device.diagnostics.get(0).toString().contains("heartbeat_alarm_fired"));
        // Firing again chains the following alarm from the stored interval of 15.
        fireAlarm();
        assertEquals(15, minutesToNextAlarm());
    }

    @Test
    public void offlineTickQueuesSnapshotThatIsLaterSentInABatch() throws Exception {
        StandInServer.Device device = TestSupport.startedGateway();
        HeartbeatAlarmReceiver.restoreOrRepairAlarm(app);
        // Keeps the connected network info so that it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, false));
        // Besides making the network look disconnected, each registered callback is told that the
        // network was lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }

        fireAlarm();
        AppDatabase db = AppDatabase.getInstance(app);
        // Database reads run through offMain and are polled until the offline record appears.
        waitFor(() -> !offMain(() -> db.heartbeatRecordDao().getAll().isEmpty()));
        // The queued snapshot records networkType none, and nothing has reached the server.
        assertEquals("none", offMain(() -> db.heartbeatRecordDao().getAll().get(0).networkType));
        assertTrue(device.heartbeats.isEmpty());

        // Restoring the network and announcing it to the callbacks must trigger the send: one
        // batch holding one heartbeat, a regular heartbeat, and an emptied record table.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        waitFor(() -> !device.batches.isEmpty() && !device.heartbeats.isEmpty());
        assertEquals(1, device.batches.get(0).getAsJsonArray("heartbeats").size());
        waitFor(() -> offMain(() -> db.heartbeatRecordDao().getAll().isEmpty()));
    }

    @Test
    public void ineligibleTickSchedulesAndSendsNothing() throws Exception {
        StandInServer.Device device = TestSupport.startedGateway();
        // With the gateway disabled the tick is ineligible, so the receiver must neither
        // reschedule nor send.
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "GATEWAY_ENABLED", false);
        // Sends the receiver's action directly rather than firing an alarm, because none has been
        // scheduled.
        app.sendBroadcast(new Intent(HeartbeatAlarmReceiver.ACTION_HEARTBEAT_ALARM).setClass(app, HeartbeatAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(device.heartbeats.isEmpty());
    }
}
