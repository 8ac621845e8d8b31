/*
 * Checks the device diagnostics helpers: which API calls log transport timing events, how the
 * pending-event queue in the device_diagnostics preferences is capped and then uploaded together
 * with a stored crash report, how failures are labelled by category, and when a multipart SMS
 * counts as fully reported. The tests share the events() reader and the started gateway device
 * from TestSupport, whose id and credential the server checks.
 */
package com.selvotro.sms.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvotro.sms.ApiManager;
import com.selvotro.sms.AppTest;
import com.selvotro.sms.TestSupport;
import com.selvotro.sms.dtos.HeartbeatBatchItemDTO;
import com.selvotro.sms.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class DiagnosticsTest extends AppTest {
    /**
     * Returns the raw JSON text of the queue, or "[]" when nothing was recorded, so the substring
     * checks below also work on an empty queue.
     */
    private String events() {
        return app.getSharedPreferences("device_diagnostics", 0).getString("pending_events", "[]");
    }

    @Test
    public void onlyHeartbeatCallsRecordTransportTimings() throws Exception {
        StandInServer.Device device = TestSupport.startedGateway();
        ApiManager.getApiService().login(new HashMap<>()).execute();
        // Login is an ordinary API call, so it must add no heartbeat_transport events. The
        // heartbeat call must log both a started and a completed event, and the completed one
        // carries its HTTP status.
        assertFalse(events().contains("heartbeat_transport"));

        ApiManager.getApiService().heartbeat(device.id, device.credential, new HeartbeatBatchItemDTO()).execute();
        assertTrue(events().contains("heartbeat_transport_started"));
        assertTrue(events().contains("heartbeat_transport_completed"));
        assertTrue(events().contains("http_200"));
    }

    @Test
    public void queueKeepsTheNewest2000AndFlushUploadsThemWithTheCrashReport() throws Exception {
        StandInServer.Device device = TestSupport.startedGateway();
        JSONArray seeded = new JSONArray();
        // Fills the queue with exactly 2000 seed events, e0 to e1999, so that one more record must
        // evict the oldest.
        for (int i = 0; i < 2000; i++) seeded.put(new JSONObject().put("eventId", "e" + i).put("event", "seed").put("occurredAt", "t"));
        app.getSharedPreferences("device_diagnostics", 0).edit().clear().putString("pending_events", seeded.toString()).commit();
        // The spaced event name is expected back as probe_event, and the details as underscored
        // text after a prefix that ends in a colon.
        DeviceDiagnostics.record(app, "probe event", "a b:c");
        JSONArray queue = new JSONArray(events());
        assertEquals(2000, queue.length());
        // e0 was dropped, so e1 now comes first and the new event sits last, at index 1999.
        assertEquals("e1", queue.getJSONObject(0).getString("eventId"));
        assertEquals("probe_event", queue.getJSONObject(1999).getString("event"));
        assertTrue(queue.getJSONObject(1999).getString("details").endsWith(":a_b:c"));
        // A stored crash trace must be sent exactly once and then removed from crash_log.
        app.getSharedPreferences("crash_log", 0).edit().putString("last_crash", "trace").putLong("crash_time", 5).commit();

        DeviceDiagnostics.flush(app, device.id, device.credential);
        assertEquals(1, device.crashReports.size());
        assertFalse(app.getSharedPreferences("crash_log", 0).contains("last_crash"));
        // The server sees three diagnostics uploads, the third holding 100 events, and 2000 - 300
        // = 1700 events stay queued, so one flush sends 300 events.
        assertEquals(3, device.diagnostics.size());
        assertEquals(100, device.diagnostics.get(2).getAsJsonArray("events").size());
        assertEquals(2000 - 300, new JSONArray(events()).length());

        // A wrong credential gets 401 from the server, and the failed upload is itself queued as a
        // diagnostic_upload_failed event carrying http_401.
        DeviceDiagnostics.flush(app, device.id, "dvc_wrong");
        assertTrue(events().contains("diagnostic_upload_failed") && events().contains("http_401"));
    }

    @Test
    public void failuresGetTheirCategory() {
        // describe labels by cause: an IOException wrapping ConnectException is category_connect
        // and names both classes, while null still yields the bare category_other: prefix.
        assertTrue(DiagnosticFailure.describe(new IOException(new ConnectException("refused")))
                .startsWith("category_connect:IOException:cause_ConnectException"));
        assertTrue(DiagnosticFailure.describe(new UnknownHostException()).startsWith("category_dns:"));
        assertTrue(DiagnosticFailure.describe(new SocketTimeoutException()).startsWith("category_timeout:"));
        assertTrue(DiagnosticFailure.describe(new IOException("eof")).startsWith("category_io:"));
        assertEquals("category_other:", DiagnosticFailure.describe(null));
    }

    @Test
    public void multipartSmsIsCompleteOnceEveryPartReported() {
        java.util.Set<String> parts = new java.util.HashSet<>();
        // Parts are indexed 0 to total-1. A repeat of part 2 and the out-of-range index 3 must not
        // complete the set; only the third distinct valid part, 1, does.
        assertFalse(MultipartSmsStatusTracker.recordAndIsComplete(parts, 0, 3));
        assertFalse(MultipartSmsStatusTracker.recordAndIsComplete(parts, 2, 3));
        assertFalse(MultipartSmsStatusTracker.recordAndIsComplete(parts, 2, 3));
        assertFalse(MultipartSmsStatusTracker.recordAndIsComplete(parts, 3, 3));
        assertTrue(MultipartSmsStatusTracker.recordAndIsComplete(parts, 1, 3));
    }
}
