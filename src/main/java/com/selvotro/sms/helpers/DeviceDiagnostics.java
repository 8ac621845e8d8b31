/*
 * Keeps a local queue of device diagnostic events in private shared preferences and uploads it to
 * the API. recordAt cleans an event's text, adds app, build and process context, and appends the
 * event as JSON to a queue capped at 2000 entries, counting each entry it pushes out. Helpers turn
 * runtime settings, network callbacks and failures into events, and condition records a value only
 * when it differs from the one stored. flush sends any saved crash report first, then uploads up
 * to three batches of 100 events. It deletes only the ids of accepted batches and stops at the
 * first failure. The queue-touching methods are synchronized on the class, so each read and
 * rewrite of the stored queue runs whole.
 */
package com.selvotro.sms.helpers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.selvotro.sms.ApiManager;
import com.selvotro.sms.BuildConfig;
import com.selvotro.sms.SMSGatewayApplication;
import com.selvotro.sms.dtos.CrashReportInputDTO;
import com.selvotro.sms.dtos.DeviceDiagnosticEventDTO;
import com.selvotro.sms.dtos.DeviceDiagnosticEventsInputDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public final class DeviceDiagnostics {
    private static final String TAG = "DeviceDiagnostics";
    private static final String PREFS = "device_diagnostics";
    private static final String EVENTS = "pending_events";
    /**
     * recordAt keeps the newest MAX_EVENTS-1 entries before appending, so it never grows the queue
     * past this.
     */
    private static final int MAX_EVENTS = 2000;
    /**
     * Events per upload request; peek returns at most this many from the front of the queue.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Generated once when the class loads in a process and written into each event's details, so
     * events from the same process share it.
     */
    private static final String SESSION = UUID.randomUUID().toString().substring(0, 8);

    private DeviceDiagnostics() {}

    /**
     * Stamps the event with the current wall-clock time.
     */
    public static synchronized void record(Context context, String event, String details) {
        recordAt(context, event, details, System.currentTimeMillis());
    }

    public static synchronized void recordAt(Context context, String event, String details, long occurredAt) {
        try {
            // Characters outside the allowed sets become underscores: event "sms sent!" becomes
            // "sms_sent_", and details "a b:c" becomes "a_b:c", because colons are kept in details
            // but not in event names.
            String safeEvent = event == null ? "unknown" : event.replaceAll("[^a-zA-Z0-9_.-]", "_");
            String safeDetails = details == null ? "" : details.replaceAll("[^a-zA-Z0-9_.:-]", "_");
            // Caps the details that get logged; the stored details are capped again after the
            // context prefix is added.
            if (safeDetails.length() > 240) safeDetails = safeDetails.substring(0, 240);
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A malformed stored string throws here; the catch below then logs it and drops this
            // event, leaving the stored queue unchanged.
            JSONArray events = new JSONArray(prefs.getString(EVENTS, "[]"));
            JSONArray updated = new JSONArray();
            // Copies only the newest MAX_EVENTS-1 entries so one slot stays free; with 2000
            // stored, copying starts at index 1 and the oldest event is dropped.
            for (int i = Math.max(0, events.length() - MAX_EVENTS + 1); i < events.length(); i++) updated.put(events.get(i));
            JSONObject item = new JSONObject();
            item.put("eventId", UUID.randomUUID().toString());
            item.put("event", safeEvent);
            item.put("occurredAt", isoTime(occurredAt));
            item.put("appVersion", BuildConfig.VERSION_NAME);
            item.put("appVersionCode", BuildConfig.VERSION_CODE);
            item.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            item.put("model", Build.MODEL == null ? "" : Build.MODEL);
            item.put("androidVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            // Session id, process id and milliseconds since boot let events from one process be
            // grouped and ordered without relying on the wall clock.
            String diagnosticContext = "sid_" + SESSION + ":pid_" + android.os.Process.myPid() + ":elapsed_ms_" + SystemClock.elapsedRealtime();
            String diagnosticDetails = diagnosticContext + ":" + safeDetails;
            // The prefix counts toward the 240-character cap, so long details lose their tail
            // first.
            item.put("details", diagnosticDetails.length() > 240 ? diagnosticDetails.substring(0, 240) : diagnosticDetails);
            // Counts each event pushed out by the cap; flush reports the running total through
            // condition.
            if (events.length() >= MAX_EVENTS) prefs.edit().putLong("dropped_events", prefs.getLong("dropped_events", 0) + 1).commit();
            updated.put(item);
            // commit writes synchronously, so the event is stored before this returns.
            prefs.edit().putString(EVENTS, updated.toString()).commit();
            // Mirror the event to logcat.
            Log.i(TAG, safeEvent + (safeDetails.isEmpty() ? "" : ": " + safeDetails));
        } catch (Exception e) {
            // Exceptions are only logged, so a diagnostic failure never reaches the caller.
            Log.w(TAG, "Could not persist diagnostic event", e);
        }
    }

    /**
     * Sends each setting through condition, which adds an event only when the value differs from
     * the last one stored, so repeated calls don't flood the queue.
     */
    public static void recordRuntimeConditions(Context context) {
        Context app = context.getApplicationContext();
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as optimized.
        condition(app, "battery_optimization", powerManager != null && powerManager.isIgnoringBatteryOptimizations(app.getPackageName())
                ? "exempt"
                : "optimized");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // canScheduleExactAlarms exists from API 31; below that the permission is reported as
            // not_required.
            condition(app, "exact_alarm_permission", alarmManager != null && alarmManager.canScheduleExactAlarms() ? "granted" : "not_granted");
        } else {
            condition(app, "exact_alarm_permission", "not_required");
        }
        condition(app, "notifications_enabled", NotificationManagerCompat.from(app).areNotificationsEnabled() ? "enabled" : "disabled");
        // Idle and battery-saver states are not recorded at all when PowerManager is unavailable.
        if (powerManager != null) {
            condition(app, "device_idle_mode", powerManager.isDeviceIdleMode() ? "idle" : "active");
            condition(app, "battery_saver", powerManager.isPowerSaveMode() ? "enabled" : "disabled");
        }
        // isBackgroundRestricted needs API 28; below that nothing is recorded for background
        // restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            condition(app, "background_restricted", activityManager != null && activityManager.isBackgroundRestricted() ? "restricted" : "unrestricted");
        }
    }

    public static void recordFailure(Context context, String event, Throwable error) {
        // The text from DiagnosticFailure.describe becomes the event details and is cleaned like
        // any other details.
        record(context, event, DiagnosticFailure.describe(error));
    }

    public static void monitorNetwork(Context context) {
        Context app = context.getApplicationContext();
        try {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return;
            // Any exception while registering is recorded as network_monitor_failed instead of
            // being thrown.
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                // Last capability summary, so repeated callbacks with the same four flags record
                // nothing.
                private String previous = "";

                @Override
                public void onAvailable(Network network) {
                    record(app, "network_available", "default_network");
                }

                @Override
                public void onLost(Network network) {
                    record(app, "network_lost", "default_network");
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // For example: validated_true:internet_true:wifi_true:cellular_false.
                    String next = "validated_" + caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            + ":internet_" + caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            + ":wifi_" + caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            + ":cellular_" + caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    if (!next.equals(previous)) {
                        previous = next;
                        record(app, "network_capabilities_changed", next);
                    }
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    record(app, "network_blocked", "blocked_" + blocked);
                }
            });
        } catch (Exception e) {
            recordFailure(app, "network_monitor_failed", e);
        }
    }

    /**
     * Takes a one-off snapshot of the active network and records it using the caller's reason as
     * the event name.
     */
    public static void recordNetwork(Context context, String reason) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
            // Transports are checked in the order Wi-Fi, cellular, ethernet, so a network with
            // several reports the first match; none means no active network or no capabilities.
            String transport = caps == null ? "none"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
            boolean validated = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            boolean internet = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean captive = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
            boolean vpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            // data_saver_ carries the raw restrict-background status, or -1 when there is no
            // ConnectivityManager.
            record(context, reason, "transport_" + transport + ":validated_" + validated
                    + ":internet_" + internet + ":captive_" + captive + ":vpn_" + vpn
                    + ":metered_" + (manager != null && manager.isActiveNetworkMetered())
                    + ":data_saver_" + (manager == null ? -1 : manager.getRestrictBackgroundStatus()));
        } catch (Exception e) {
            recordFailure(context, "network_snapshot_failed", e);
        }
    }

    /**
     * Stores the last value for each name as condition_<name>; an unchanged value returns without
     * recording. value must not be null, since equals is called on it.
     */
    private static synchronized void condition(Context context, String name, String value) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "condition_" + name;
        if (value.equals(prefs.getString(key, null))) return;
        prefs.edit().putString(key, value).commit();
        record(context, name, value);
    }

    public static void flush(Context context, String deviceId, String apiKey) {
        SharedPreferences metrics = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long dropped = metrics.getLong("dropped_events", 0);
        // Reported through condition, so the overflow event is written again only when the dropped
        // total has changed since it was last stored.
        if (dropped > 0) condition(context, "diagnostic_queue_overflow", "dropped_total_" + dropped);
        // The crash report goes first, and its outcome never stops the event upload.
        flushCrashReport(context, deviceId, apiKey);
        int uploadedBatches = 0;
        // Upload at most three batches per call.
        while (uploadedBatches < 3) {
            List<DeviceDiagnosticEventDTO> batch = peek(context);
            // An empty batch means the queue is drained or could not be read.
            if (batch.isEmpty()) return;
            try {
                // execute runs the request synchronously, so flush must not be called on the main
                // thread.
                Response<?> response = ApiManager.getApiService()
                        .submitDeviceDiagnostics(deviceId, apiKey, new DeviceDiagnosticEventsInputDTO(batch)).execute();
                if (response.isSuccessful()) {
                    Set<String> acknowledged = new HashSet<>();
                    // Removal goes by event id rather than position, so events that record appends
                    // during the upload are kept.
                    for (DeviceDiagnosticEventDTO event : batch) acknowledged.add(event.eventId);
                    removeAcknowledged(context, acknowledged);
                    uploadedBatches++;
                    continue;
                }
                // A rejected batch stays queued for the next flush, and this adds a failure event
                // to the queue as well.
                record(context, "diagnostic_upload_failed", "http_" + response.code());
                Log.w(TAG, "Diagnostic sync deferred; HTTP " + response.code());
                return;
            } catch (Exception e) {
                // Network or parsing exceptions also leave the batch queued and end this flush.
                recordFailure(context, "diagnostic_upload_failed", e);
                Log.w(TAG, "Diagnostic sync deferred", e);
                return;
            }
        }
    }

    /**
     * Sends the one crash log saved in SMSGatewayApplication's crash preferences; a missing, blank
     * or untimed log is skipped.
     */
    private static void flushCrashReport(Context context, String deviceId, String apiKey) {
        SharedPreferences crashPrefs = context.getSharedPreferences(SMSGatewayApplication.CRASH_LOG_PREFS, Context.MODE_PRIVATE);
        String stackTrace = crashPrefs.getString(SMSGatewayApplication.CRASH_LOG_KEY, null);
        long crashTime = crashPrefs.getLong("crash_time", 0);
        if (stackTrace == null || stackTrace.trim().isEmpty() || crashTime <= 0) return;
        try {
            CrashReportInputDTO report = new CrashReportInputDTO();
            // Keeps only the first 8000 characters of the stack trace.
            report.stackTrace = stackTrace.length() > 8000 ? stackTrace.substring(0, 8000) : stackTrace;
            report.occurredAt = isoTime(crashTime);
            report.appVersion = BuildConfig.VERSION_NAME;
            report.manufacturer = Build.MANUFACTURER;
            report.model = Build.MODEL;
            report.androidVersion = Build.VERSION.RELEASE;
            Response<?> response = ApiManager.getApiService()
                    .submitCrashReport(deviceId, apiKey, report).execute();
            if (response.isSuccessful()) {
                // The log and its time are cleared only after success, so a failed send is retried
                // on the next flush.
                crashPrefs.edit().remove(SMSGatewayApplication.CRASH_LOG_KEY).remove("crash_time").commit();
            } else {
                Log.w(TAG, "Crash report sync deferred; HTTP " + response.code());
            }
        } catch (Exception e) { Log.w(TAG, "Crash report sync deferred", e); }
    }

    /**
     * Builds up to BATCH_SIZE DTOs from the front of the queue without removing them; they stay
     * until removeAcknowledged drops their ids.
     */
    private static synchronized List<DeviceDiagnosticEventDTO> peek(Context context) {
        List<DeviceDiagnosticEventDTO> batch = new ArrayList<>();
        try {
            JSONArray events = new JSONArray(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EVENTS, "[]"));
            for (int i = 0; i < events.length() && batch.size() < BATCH_SIZE; i++) {
                JSONObject item = events.getJSONObject(i);
                DeviceDiagnosticEventDTO dto = new DeviceDiagnosticEventDTO();
                // eventId, event and occurredAt are required; if one is missing it throws, the
                // catch below ends the loop, and only the DTOs built so far are returned.
                dto.eventId = item.getString("eventId"); dto.event = item.getString("event"); dto.occurredAt = item.getString("occurredAt");
                dto.appVersion = item.optString("appVersion", "");
                // Missing optional fields fall back to defaults; appVersionCode defaults to VERSION_CODE,
                // the value record() writes.
                dto.appVersionCode = item.optInt("appVersionCode", BuildConfig.VERSION_CODE);
                dto.manufacturer = item.optString("manufacturer", "");
                dto.model = item.optString("model", "");
                dto.androidVersion = item.optString("androidVersion", "");
                dto.details = item.optString("details", "");
                batch.add(dto);
            }
        } catch (Exception e) { Log.w(TAG, "Could not read pending diagnostics", e); }
        return batch;
    }

    /**
     * Rewrites the queue, keeping in order every entry whose id was not acknowledged.
     */
    private static synchronized void removeAcknowledged(Context context, Set<String> acknowledged) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray all = new JSONArray(prefs.getString(EVENTS, "[]"));
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (!acknowledged.contains(item.optString("eventId"))) remaining.put(item);
            }
            prefs.edit().putString(EVENTS, remaining.toString()).commit();
        } catch (Exception e) { Log.w(TAG, "Could not acknowledge synced diagnostics", e); }
    }

    /**
     * Formats epoch milliseconds as UTC with milliseconds, so 0 becomes 1970-01-01T00:00:00.000Z;
     * a new formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    private static String isoTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
