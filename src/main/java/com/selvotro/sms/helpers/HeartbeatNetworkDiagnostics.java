/*
 * Listens to the OkHttp events of one call and writes transport diagnostics, but only when the
 * request path ends in a heartbeat endpoint. Each callback updates the current stage and, for DNS,
 * connect and TLS, a phase timer. Only call start, connect failure, response headers, call end and
 * call failure write a record. Every record is tagged with a short random request id, the current
 * stage and the milliseconds since the listener was built.
 */
package com.selvotro.sms.helpers;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Response;

public final class HeartbeatNetworkDiagnostics extends EventListener {
    private final Context context;
    private final boolean enabled;
    /**
     * The first eight characters of a random UUID are enough to group the records of one call.
     */
    private final String requestId = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Elapsed times are measured from construction, so they include any time before callStart.
     */
    private final long started = SystemClock.elapsedRealtime();
    private String stage = "created";
    private int status;
    private int connections;
    /**
     * DNS, connect and TLS share this single start mark, and each phase's start overwrites it.
     */
    private long phaseStarted;
    private long dnsMs;
    private long connectMs;
    private long tlsMs;

    public HeartbeatNetworkDiagnostics(Context context, Call call) {
        this.context = context;
        String path = call.request().url().encodedPath();
        // When disabled, stage and timers still update, but record writes nothing.
        enabled = context != null
                && (path.endsWith("/heartbeat") || path.endsWith("/heartbeat-batch"));
    }

    /**
     * A record looks like "request_ab12cd34:stage_tls:duration_ms_250:" followed by the detail.
     */
    private void record(String event, String detail) {
        if (!enabled) return;
        long elapsed = SystemClock.elapsedRealtime() - started;
        DeviceDiagnostics.record(context, event,
                "request_" + requestId + ":stage_" + stage + ":duration_ms_" + elapsed
                        + ":" + detail);
    }

    @Override
    public void callStart(Call call) {
        stage = "start";
        record("heartbeat_transport_started", "request_started");
    }

    @Override
    public void dnsStart(Call call, String domain) {
        stage = "dns";
        phaseStarted = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsEnd(Call call, String domain, List<InetAddress> addresses) {
        dnsMs = SystemClock.elapsedRealtime() - phaseStarted;
        stage = "dns_done";
    }

    @Override
    public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        stage = "connect";
        // Counts each connect attempt, so connectFailed can report which attempt failed.
        connections++;
        phaseStarted = SystemClock.elapsedRealtime();
    }

    @Override
    public void secureConnectStart(Call call) {
        // Connect time is only set when TLS starts, so a plain HTTP connection leaves it at 0. A
        // reused connection fires none of these phase events, so all three timings stay 0.
        connectMs = SystemClock.elapsedRealtime() - phaseStarted;
        stage = "tls";
        phaseStarted = SystemClock.elapsedRealtime();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        tlsMs = SystemClock.elapsedRealtime() - phaseStarted;
        stage = "tls_done";
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress address, Proxy proxy,
                              Protocol protocol, IOException failure) {
        record("heartbeat_connect_failed",
                "attempt_" + connections + ":" + DiagnosticFailure.describe(failure));
    }

    @Override
    public void requestHeadersStart(Call call) {
        stage = "request_headers";
    }

    @Override
    public void requestBodyStart(Call call) {
        stage = "request_body";
    }

    @Override
    public void responseHeadersStart(Call call) {
        stage = "response_headers";
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        // Status stays 0 until headers arrive, so a failure before that reports "http_0".
        status = response.code();
        stage = "response_headers_done";
        record("heartbeat_http_response", "http_" + status);
    }

    @Override
    public void responseBodyStart(Call call) {
        stage = "response_body";
    }

    @Override
    public void callEnd(Call call) {
        stage = "complete";
        record("heartbeat_transport_completed", "http_" + status
                + ":dns_ms_" + dnsMs + ":connect_ms_" + connectMs
                + ":tls_ms_" + tlsMs);
    }

    @Override
    public void callFailed(Call call, IOException failure) {
        // The stage still holds the last phase reached, which shows where the call failed.
        record("heartbeat_transport_failed", "http_" + status
                + ":" + DiagnosticFailure.describe(failure));
    }
}
