/*
 * Checks the application's start-up path under Robolectric. Running onCreate on a paired, enabled
 * gateway must schedule an alarm, send a heartbeat to StandInServer and drain Room's queue of
 * received SMS. A server flag that turns inbound sync off must clear that queue and stop any later
 * forwarding. An uncaught exception must be saved and reported as a diagnostic on the next start.
 * Queue rows go through offMain because Room refuses the main thread.
 */
package com.selvotro.sms;

import static com.selvotro.sms.TestSupport.offMain;
import static com.selvotro.sms.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import androidx.work.WorkManager;

import com.selvotro.sms.database.local.AppDatabase;
import com.selvotro.sms.database.local.PendingReceivedSms;
import com.selvotro.sms.database.local.PendingReceivedSmsDao;
import com.selvotro.sms.helpers.HeartbeatManager;
import com.selvotro.sms.helpers.InboundSmsSyncPolicy;
import com.selvotro.sms.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;

/** App start, and the received SMS that it hands on to the server. */
public class SMSGatewayApplicationTest extends AppTest {
    /**
     * DAO of the received-SMS queue that start-up drains, taken from the AppDatabase singleton
     * before each test.
     */
    private PendingReceivedSmsDao pending;

    @Before
    public void openQueue() {
        pending = AppDatabase.getInstance(app).pendingReceivedSmsDao();
    }

    /**
     * Puts a message straight into the pending queue, stamped with the current time and
     * subscription id 1, so that the next onCreate finds it waiting.
     */
    private void receive(String sender, String message) throws Exception {
        PendingReceivedSms sms = new PendingReceivedSms();
        sms.sender = sender;
        sms.message = message;
        sms.receivedAtInMillis = System.currentTimeMillis();
        sms.simSubscriptionId = 1;
        // offMain blocks until the insert has finished, so the row exists before the test goes on.
        offMain(() -> pending.insert(sms));
    }

    /**
     * True once every queued row is gone, whether the row was forwarded or discarded.
     */
    private boolean queueEmpty() {
        return offMain(() -> pending.getAll().isEmpty());
    }

    @Test
    public void startRestoresAlarmSendsHeartbeatAndForwardsPendingSms() throws Exception {
        // Leaves the phone paired with DEVICE_ID, API_KEY, GATEWAY_ENABLED and
        // ONBOARDING_COMPLETED stored, so start-up treats it as a running gateway.
        StandInServer.Device device = TestSupport.startedGateway();
        receive("+38640111222", "Booking confirmed");
        // Both rows are queued before onCreate is called again by hand, because Robolectric ran it
        // once already when it created the application.
        receive("+38640333444", "See you at 10");

        ((SMSGatewayApplication) app).onCreate();
        // A scheduled alarm in AlarmManager's shadow shows that onCreate restored it.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // Waits for three results together: both messages on the server, an empty queue and at
        // least one heartbeat.
        waitFor(() -> device.forwardedSms.size() == 2 && queueEmpty() && !device.heartbeats.isEmpty());
        assertTrue(device.forwardedSms.toString().contains("\"sender\":\"+38640333444\",\"message\":\"See you at 10\""));
        // A diagnostic may still sit in the local pending_events preference or may already be
        // uploaded, so both are searched together.
        String recorded = app.getSharedPreferences("device_diagnostics", 0).getString("pending_events", "")
                + device.diagnostics;
        assertTrue(recorded.contains("process_started") && recorded.contains("source_startup"));
    }

    @Test
    public void systemSentOnlyModeFromTheServerClearsAndStopsForwarding() throws Exception {
        StandInServer.Device device = TestSupport.startedGateway();
        // The flag is set on the server before the heartbeat, so the heartbeat's reply can carry
        // it.
        device.inboundSmsSyncDisabled = true;
        receive("+38640111222", "Queued before the switch");

        // The heartbeat is how the phone learns the flag. The message queued before the switch
        // must then be cleared rather than sent.
        HeartbeatManager.triggerHeartbeat(app, "test");
        waitFor(() -> InboundSmsSyncPolicy.isDisabled(app) && queueEmpty());

        // This message arrives after the switch, so the restart below must neither forward it nor
        // queue work for it.
        receive("+38640333444", "Arrived afterwards");
        ((SMSGatewayApplication) app).onCreate();
        // Absence cannot be waited for, so the test gives background threads a short sleep and
        // idles the looper before checking that nothing was queued or sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // get() blocks on WorkManager's future. An empty list means no job tagged sms_received was
        // enqueued.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("sms_received").get().isEmpty());
        assertTrue(device.forwardedSms.isEmpty());
    }

    @Test
    public void crashIsSavedForTheNextStart() {
        // Calls the installed default handler directly, as an uncaught crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String saved = app.getSharedPreferences(SMSGatewayApplication.CRASH_LOG_PREFS, 0)
                .getString(SMSGatewayApplication.CRASH_LOG_KEY, "");
        // The saved text begins with the exception's string form, the class name then ": boom".
        assertTrue(saved.startsWith("java.lang.IllegalStateException: boom"));
        ((SMSGatewayApplication) app).onCreate();
        // The restart above must turn the saved crash into a previous_crash_pending diagnostic.
        assertTrue(app.getSharedPreferences("device_diagnostics", 0).getString("pending_events", "")
                .contains("previous_crash_pending"));
    }
}
