/*
 * Keeps a repeating device heartbeat going by chaining single wake-up alarms, each of which
 * schedules its successor before doing anything else. When an alarm fires for a registered,
 * enabled gateway, onReceive schedules the next alarm, stores a battery and network snapshot in
 * Room if the device is offline, and then always enqueues one unique flush job that needs a
 * connection. Each alarm's deadline is saved as next_alarm_at in the "device_diagnostics"
 * preferences. That value measures how late an alarm fired, and restoreOrRepairAlarm uses it to
 * re-arm or replace the alarm at startup. Most steps also write a DeviceDiagnostics event.
 */
package com.selvotro.sms.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvotro.sms.database.local.AppDatabase;
import com.selvotro.sms.database.local.HeartbeatRecord;
import com.selvotro.sms.helpers.DeviceDiagnostics;
import com.selvotro.sms.helpers.SharedPreferenceHelper;
import com.selvotro.sms.workers.HeartbeatFlushWorker;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the chained exact alarm that drives heartbeat scheduling.
 *
 * <p>On each trigger it:
 * <ol>
 *   <li>Verifies the gateway and heartbeat feature are still enabled.</li>
 *   <li>Schedules the next alarm (chained, exact).</li>
 *   <li>Enqueues {@link HeartbeatFlushWorker} under the unique
 *       "heartbeat_flush_unique" work name so at most one flush runs at a time.</li>
 * </ol>
 */
public class HeartbeatAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "HeartbeatAlarmReceiver";

    /** Action string embedded in the PendingIntent. */
    public static final String ACTION_HEARTBEAT_ALARM = "com.selvotro.sms.HEARTBEAT_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the broadcast built by buildPendingIntent carries this action; any other intent is
        // ignored.
        if (!ACTION_HEARTBEAT_ALARM.equals(intent.getAction())) return;
        SharedPreferences diagnostics = context.getSharedPreferences("device_diagnostics", Context.MODE_PRIVATE);
        long scheduledAt = diagnostics.getLong("next_alarm_at", 0);
        // The result is -1 when no deadline was ever saved, and otherwise it is clamped at 0 when
        // the alarm fires early; for example, a deadline of 10000 and a current time of 13500 give
        // late_ms_3500.
        long latenessMs = scheduledAt == 0 ? -1 : Math.max(0, System.currentTimeMillis() - scheduledAt);
        DeviceDiagnostics.record(context, "heartbeat_alarm_fired", "late_ms_" + latenessMs);
        DeviceDiagnostics.recordNetwork(context, "alarm_network_state");

        String deviceId = SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_ID", "");
        String apiKey = SharedPreferenceHelper.getSharedPreferenceString(context, "API_KEY", "");
        boolean gatewayEnabled = SharedPreferenceHelper.getSharedPreferenceBoolean(
                context, "GATEWAY_ENABLED", false);
        // The heartbeat flag defaults to on, but the gateway flag defaults to off, so an
        // unconfigured device is skipped.
        boolean heartbeatEnabled = SharedPreferenceHelper.getSharedPreferenceBoolean(
                context, "HEARTBEAT_ENABLED", true);

        // This path returns before scheduleNextAlarm, so no further alarm is set; the chain stays
        // stopped until scheduleNextAlarm or restoreOrRepairAlarm is called again.
        if (!gatewayEnabled || !heartbeatEnabled || deviceId.isEmpty() || apiKey.isEmpty()) {
            DeviceDiagnostics.record(context, "heartbeat_alarm_skipped",
                    "gateway_" + gatewayEnabled + ":heartbeat_" + heartbeatEnabled
                            + ":registered_" + (!deviceId.isEmpty() && !apiKey.isEmpty()));
            Log.d(TAG, "Heartbeat not eligible, skipping");
            return;
        }

        // Chain the next exact alarm immediately so the heartbeat interval
        // is maintained regardless of what happens below.
        scheduleNextAlarm(context);

        // Offline means no connected active network, as isOnline decides below.
        if (!isOnline(context)) {
            // Device is offline at alarm time: capture a state snapshot now and
            // queue it in Room for a later flush.
            final PendingResult pr = goAsync();
            // A fresh single-thread executor per alarm keeps the snapshot capture and Room insert
            // off the thread that delivered the broadcast.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    HeartbeatRecord snap = captureState(context);
                    AppDatabase.getInstance(context).heartbeatRecordDao().insert(snap);
                    DeviceDiagnostics.record(context, "heartbeat_snapshot_queued", "network_unavailable");
                    Log.d(TAG, "Queued offline heartbeat snapshot (bat=" + snap.batteryPercentage + "%, net=" + snap.networkType + ")");
                } catch (Exception e) {
                    DeviceDiagnostics.record(context, "heartbeat_snapshot_queue_failed", e.getClass().getSimpleName());
                    Log.e(TAG, "Failed to queue heartbeat: " + e.getMessage());
                } finally {
                    pr.finish();
                }
            });
            // The queued insert still runs; the thread then ends instead of idling.
            executor.shutdown();
        }
        // Always trigger the flush worker; it runs once a network connection is available.
        enqueueFlushWorker(context, "alarm");
    }

    /**
     * A missing ConnectivityManager counts as offline, which sends the alarm down the snapshot
     * path.
     */
    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * Fills a HeartbeatRecord with the wall-clock time, the uptime since boot, the battery state
     * and the network type. If the battery intent is unavailable, the battery fields keep their
     * defaults.
     */
    public static HeartbeatRecord captureState(Context context) {
        HeartbeatRecord r = new HeartbeatRecord();
        r.recordedAt = System.currentTimeMillis();
        r.deviceUptimeMillis = SystemClock.uptimeMillis();

        // Battery
        Intent batt = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batt != null) {
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, level 45 and scale 50 give 90; a missing or zero scale yields 0 rather
            // than dividing by zero.
            r.batteryPercentage = scale > 0 ? (int)((level / (float) scale) * 100) : 0;
            int status = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging as well.
            r.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        // Network type
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                // Any connected network that is not Wi-Fi, including one that is neither Wi-Fi nor
                // mobile, is reported as "cellular".
                r.networkType = (active.getType() == ConnectivityManager.TYPE_WIFI)
                        ? "wifi" : "cellular";
            } else {
                r.networkType = "none";
            }
        } else {
            r.networkType = "none";
        }

        return r;
    }

    /**
     * Enqueue the flush worker with the unique work name.
     * {@code ExistingWorkPolicy.KEEP} means: if a flush is already running or
     * queued, this tick is a no-op.
     */
    public static void enqueueFlushWorker(Context context) {
        enqueueFlushWorker(context, "requested");
    }

    /**
     * The source string and the request time travel to the worker as input data. The CONNECTED
     * constraint holds the work until a network is available. Two listeners, each run directly on
     * the thread that completes its future, record the enqueue result and then the unfinished work
     * under the unique name.
     */
    public static void enqueueFlushWorker(Context context, String source) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(HeartbeatFlushWorker.class)
                .setInputData(new Data.Builder()
                        .putString("diagnostic_source", source)
                        .putLong("requested_at", System.currentTimeMillis())
                        .build())
                .setConstraints(constraints)
                .addTag("heartbeat_flush")
                .build();

        // The id is logged as a candidate because, under KEEP, an existing unfinished job wins and
        // this request is discarded.
        DeviceDiagnostics.record(context, "heartbeat_work_requested",
                "work_" + request.getId() + ":source_" + source + ":policy_keep");
        WorkManager workManager = WorkManager.getInstance(context);
        Operation operation = workManager.enqueueUniqueWork(
                "heartbeat_flush_unique", ExistingWorkPolicy.KEEP, request);
        operation.getResult().addListener(() -> {
            try {
                // get rethrows an enqueue failure as an exception, which is caught below and
                // recorded.
                operation.getResult().get();
                DeviceDiagnostics.record(context, "heartbeat_work_enqueue_completed",
                        "candidate_" + request.getId());
                ListenableFuture<List<WorkInfo>> future =
                        workManager.getWorkInfosForUniqueWork("heartbeat_flush_unique");
                future.addListener(() -> {
                    try {
                        for (WorkInfo info : future.get()) {
                            // Finished entries from earlier runs remain under the unique name, so
                            // only pending or running work is reported.
                            if (!info.getState().isFinished()) {
                                DeviceDiagnostics.record(context, "heartbeat_work_state",
                                        "work_" + info.getId() + ":state_" + info.getState()
                                                + ":attempt_" + info.getRunAttemptCount());
                            }
                        }
                    } catch (Exception stateException) {
                        DeviceDiagnostics.recordFailure(context,
                                "heartbeat_work_state_failed", stateException);
                    }
                }, Runnable::run);
            } catch (Exception enqueueException) {
                DeviceDiagnostics.recordFailure(context,
                        "heartbeat_work_enqueue_failed", enqueueException);
            }
        }, Runnable::run);
    }

    // -------------------------------------------------------------------------
    // Alarm scheduling helpers
    // -------------------------------------------------------------------------

    public static void scheduleNextAlarm(Context context) {
        // The interval is clamped to at least 5 minutes; for example, a stored 2 becomes 5, and 15
        // puts the next alarm 900000 ms ahead.
        int intervalMinutes = SharedPreferenceHelper.getSharedPreferenceInt(
                context, "HEARTBEAT_INTERVAL_MINUTES", 5);
        if (intervalMinutes < 5) {
            intervalMinutes = 5;
        }
        // The long multipliers keep the minutes-to-milliseconds product out of int arithmetic.
        long triggerAt = System.currentTimeMillis() + intervalMinutes * 60L * 1000L;
        scheduleAlarmAt(context, triggerAt, intervalMinutes);
    }

    /**
     * Checks whether the previously persisted alarm is still in the future and
     * re-registers it; otherwise schedules a fresh one.
     */
    public static void restoreOrRepairAlarm(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences diagnostics = context.getSharedPreferences(
                "device_diagnostics", Context.MODE_PRIVATE);
        long triggerAt = diagnostics.getLong("next_alarm_at", 0);
        // Same lower bound as scheduleNextAlarm.
        int intervalMinutes = SharedPreferenceHelper.getSharedPreferenceInt(
                context, "HEARTBEAT_INTERVAL_MINUTES", 5);
        if (intervalMinutes < 5) {
            intervalMinutes = 5;
        }
        // A deadline still in the future is re-registered unchanged, so a restart does not push
        // the heartbeat back by a whole interval.
        if (triggerAt > now) {
            DeviceDiagnostics.record(context, "heartbeat_alarm_restored_on_startup",
                    "remaining_ms_" + (triggerAt - now));
            scheduleAlarmAt(context, triggerAt, intervalMinutes);
            return;
        }

        // A stored value of 0 or less means no deadline was ever saved; anything else is overdue
        // by the difference shown.
        String reason = triggerAt <= 0 ? "reason_no_saved_alarm" : "overdue_ms_" + (now - triggerAt);
        DeviceDiagnostics.record(context, "heartbeat_alarm_repaired_on_startup", reason);
        scheduleNextAlarm(context);
    }

    /**
     * Setting an alarm with the PendingIntent from buildPendingIntent replaces any earlier alarm
     * that uses the same intent, so at most one heartbeat alarm is pending.
     */
    private static void scheduleAlarmAt(Context context, long triggerAt, int intervalMinutes) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            DeviceDiagnostics.record(context, "heartbeat_alarm_schedule_failed",
                    "alarm_manager_unavailable");
            return;
        }
        PendingIntent pi = buildPendingIntent(context);
        // Persist the alarm deadline synchronously before invoking AlarmManager so
        // restoreOrRepairAlarm can find it later.
        context.getSharedPreferences("device_diagnostics", Context.MODE_PRIVATE)
                .edit()
                .putLong("next_alarm_at", triggerAt)
                .commit();
        try {
            // canScheduleExactAlarms exists only from Android 12 (S), so older versions go
            // straight to the exact branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !alarmManager.canScheduleExactAlarms()) {
                // The exact-alarm permission may be revoked at runtime;
                // fall back to an inexact alarm.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                Log.w(TAG, "SCHEDULE_EXACT_ALARM not granted — using inexact alarm in "
                        + intervalMinutes + " min");
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, triggerAt, pi);
                Log.d(TAG, "Next heartbeat alarm (exact) in " + intervalMinutes + " min");
            }
            // The exact flag repeats the branch condition above, so the logged value matches the
            // call that was made.
            DeviceDiagnostics.record(context, "heartbeat_alarm_scheduled",
                    "at_ms_" + triggerAt + ":interval_min_" + intervalMinutes
                            + ":exact_" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                            || alarmManager.canScheduleExactAlarms()));
        } catch (RuntimeException e) {
            DeviceDiagnostics.recordFailure(context, "heartbeat_alarm_schedule_failed", e);
            // The failure is recorded and then rethrown, so a caller such as onReceive stops
            // before enqueueing the flush.
            throw e;
        }
    }

    /**
     * Cancelling needs a PendingIntent equal to the scheduled one, which buildPendingIntent
     * provides. The saved next_alarm_at is left in place, so a later restoreOrRepairAlarm can
     * re-register a deadline that is still in the future.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(buildPendingIntent(context));
        }
        DeviceDiagnostics.record(context, "heartbeat_alarm_cancelled", "requested");
        Log.d(TAG, "Heartbeat alarm cancelled");
    }

    /**
     * The fixed request code 0 and the fixed action make every call return the same PendingIntent
     * identity. FLAG_IMMUTABLE satisfies the Android 12 rule that each PendingIntent declares
     * whether it is mutable.
     */
    private static PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, HeartbeatAlarmReceiver.class);
        intent.setAction(ACTION_HEARTBEAT_ALARM);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
