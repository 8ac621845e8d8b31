/*
 * Runs once per process start and, before anything else, writes diagnostics about the previous
 * process: its exit reasons reported by Android, the minutes since it last started, and whether it
 * left a crash log. It then migrates the SIM setting, re-enqueues pending received-SMS work, and
 * installs a crash handler that saves a truncated stack trace before handing off to the earlier
 * handler. Finally it initializes WorkManager, restores the heartbeat alarm on eligible devices
 * and sends a startup heartbeat. The "device_diagnostics" preferences carry the last start time
 * and the exit-history watermark from one process to the next.
 */
package com.selvotro.sms;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.selvotro.sms.helpers.DeviceDiagnostics;
import com.selvotro.sms.helpers.HeartbeatHelper;
import com.selvotro.sms.helpers.HeartbeatManager;
import com.selvotro.sms.receivers.HeartbeatAlarmReceiver;
import com.selvotro.sms.workers.SMSReceivedWorker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class SMSGatewayApplication extends Application implements Configuration.Provider {
    private static final String TAG = "SMSGatewayApplication";
    public static final String CRASH_LOG_PREFS = "crash_log";
    public static final String CRASH_LOG_KEY = "last_crash";
    private static final String LAST_REPORTED_EXIT_TIMESTAMP = "last_reported_process_exit_timestamp";

    @Override
    public void onCreate() {
        super.onCreate();

        ApiManager.initializeDiagnostics(this);
        DeviceDiagnostics.monitorNetwork(this);
        DeviceDiagnostics.record(this, "diagnostic_build", "schema_2:version_" + BuildConfig.VERSION_CODE);
        SharedPreferences diagnosticPrefs =
                getSharedPreferences("device_diagnostics", MODE_PRIVATE);
        recordPreviousProcessExit(diagnosticPrefs);
        // The stored start time is read here, before the line below overwrites it with the current
        // time. A value of 0 means no earlier start was saved, so no restart entry is written.
        long previousProcessStartedAt = diagnosticPrefs.getLong("last_process_started_at", 0);
        if (previousProcessStartedAt > 0) {
            // For example, a start saved 2,700,000 ms ago gives 2,700,000 / 60,000 = 45, recorded
            // as "minutes_since_previous_start_45". Math.max keeps the value at 0 if the clock has
            // moved backwards.
            long offlineMinutes = Math.max(0, (System.currentTimeMillis() - previousProcessStartedAt) / 60_000);
            DeviceDiagnostics.record(this, "process_restarted", "minutes_since_previous_start_" + offlineMinutes);
        }
        // Synchronous write of the new start timestamp.
        diagnosticPrefs.edit()
                .putLong("last_process_started_at", System.currentTimeMillis())
                .commit();
        // Only the crash handler below writes this key, so its presence means an earlier process
        // stored a stack trace.
        if (getSharedPreferences(CRASH_LOG_PREFS, MODE_PRIVATE).contains(CRASH_LOG_KEY)) {
            DeviceDiagnostics.record(this, "previous_crash_pending", "crash_report_will_sync");
        }
        DeviceDiagnostics.record(this, "process_started", "application_on_create");

        // Migrate the preferred SIM setting to an explicit selection.
        TextBeeUtils.migratePreferredSimToExplicitSelection(this);

        // Re-enqueue pending received-SMS work.
        SMSReceivedWorker.reenqueuePending(this);
        
        // Set up crash handler to save crash logs
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was in place before this call is captured above, so the new handler
        // wraps it instead of dropping it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                String stackTrace = sw.toString();

                // Truncate stack trace to 2000 chars
                if (stackTrace.length() > 2000) {
                    stackTrace = stackTrace.substring(0, 2000);
                }

                // commit() writes synchronously, because the process is about to die and an
                // asynchronous apply() might never finish.
                getSharedPreferences(CRASH_LOG_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(CRASH_LOG_KEY, stackTrace)
                    .putLong("crash_time", System.currentTimeMillis())
                    .commit();

                DeviceDiagnostics.record(
                        this,
                        "uncaught_exception",
                        throwable.getClass().getName());
                Log.e(TAG, "CRASH SAVED: " + stackTrace);
            } catch (Throwable t) {
                // Ignore errors in crash handler
            }

            // The earlier handler runs after the log is saved, including when saving failed. This
            // keeps the platform's normal crash handling.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
        
        // Initialize WorkManager with app-wide configuration
        try {
            Configuration config = getWorkManagerConfiguration();
            // WorkManager.initialize throws IllegalStateException if WorkManager is already set
            // up. The catch below turns that case into a debug log only.
            WorkManager.initialize(this, config);
            Log.d(TAG, "WorkManager initialized successfully");
        } catch (IllegalStateException e) {
            Log.d(TAG, "WorkManager already initialized or will be initialized automatically");
        }

        // Restore or repair the local heartbeat alarm after app/package startup.
        if (HeartbeatHelper.isDeviceEligibleForHeartbeat(this)) {
            HeartbeatAlarmReceiver.restoreOrRepairAlarm(this);
        }

        // Send a startup heartbeat.
        HeartbeatManager.triggerHeartbeat(this, "startup");
    }

    /**
     * Record process exits reported by Android since the last reported one.
     */
    private void recordPreviousProcessExit(SharedPreferences diagnosticPrefs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            DeviceDiagnostics.record(this, "process_exit_history", "unsupported_android_api");
            return;
        }

        try {
            ActivityManager activityManager =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                DeviceDiagnostics.record(this, "process_exit_history", "activity_manager_unavailable");
                return;
            }

            // Asks for at most 10 exit records for this package; a pid of 0 means records from any
            // process of the package.
            List<ApplicationExitInfo> exitInfos =
                    activityManager.getHistoricalProcessExitReasons(getPackageName(), 0, 10);
            long lastReportedTimestamp =
                    diagnosticPrefs.getLong(LAST_REPORTED_EXIT_TIMESTAMP, 0);
            long latestReportedTimestamp = lastReportedTimestamp;
            int newReports = 0;

            for (ApplicationExitInfo exitInfo : exitInfos) {
                // The stored timestamp works as a watermark. With a stored 1000 and entries at
                // 900, 1200 and 1500, only 1200 and 1500 are recorded, and the watermark becomes
                // 1500.
                if (exitInfo.getTimestamp() <= lastReportedTimestamp) continue;

                // recordAt stamps the entry with the exit's own time, not the current time, so old
                // exits appear when they happened.
                DeviceDiagnostics.recordAt(
                        this,
                        "process_exit_reason",
                        exitReasonCode(exitInfo.getReason())
                                + ":status_" + exitInfo.getStatus()
                                + ":importance_" + exitInfo.getImportance()
                                + ":exit_pid_" + exitInfo.getPid()
                                + ":pss_kb_" + exitInfo.getPss()
                                + ":rss_kb_" + exitInfo.getRss(),
                        exitInfo.getTimestamp());
                latestReportedTimestamp = Math.max(latestReportedTimestamp, exitInfo.getTimestamp());
                newReports++;
            }

            // The watermark is written even when nothing new was found; in that case it is simply
            // unchanged. If an exception is thrown earlier, this write is skipped and the same
            // exits are reported again next start.
            diagnosticPrefs.edit()
                    .putLong(LAST_REPORTED_EXIT_TIMESTAMP, latestReportedTimestamp)
                    .commit();
            // Shows how many records Android returned against how many were new. This separates
            // "no exits" from "all already reported".
            DeviceDiagnostics.record(
                    this,
                    "process_exit_history",
                    "available_" + exitInfos.size() + ":new_" + newReports);
        } catch (Exception e) {
            DeviceDiagnostics.recordFailure(this, "process_exit_history_failed", e);
        }
    }

    /**
     * Convert Android's process-exit reason into a stable diagnostic token.
     */
    private String exitReasonCode(int reason) {
        // Known reasons map to fixed lowercase tokens. Any other value falls to the default case
        // as "unknown_" plus its number, so codes not listed here can still be told apart.
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash_native";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency_died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "initialization_failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package_updated";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission_change";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user_stopped";
            default: return "unknown_" + reason;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is recorded as its raw integer.
        DeviceDiagnostics.record(this, "process_memory_trim", "level_" + level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DeviceDiagnostics.record(this, "process_low_memory", "callback_received");
    }
    
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Logs below INFO are suppressed. This configuration is used by the explicit initialize
        // call in onCreate and, through Configuration.Provider, by any on-demand initialization.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();
    }
}
