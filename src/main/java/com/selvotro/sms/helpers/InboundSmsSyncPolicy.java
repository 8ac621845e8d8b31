/*
 * Keeps a preference that turns off syncing of SMS received on the phone; isDisabled reads it, and
 * it defaults to enabled. Turning it off also cancels queued WorkManager jobs under two tags and
 * empties the pending received-SMS table on a background thread.
 */
package com.selvotro.sms.helpers;

import android.content.Context;
import android.util.Log;

import androidx.work.WorkManager;

import com.selvotro.sms.database.local.AppDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InboundSmsSyncPolicy {
    private static final String TAG = "InboundSmsSyncPolicy";
    /**
     * One thread keeps the Room delete off the caller's thread and runs repeated clears one after
     * another.
     */
    private static final ExecutorService DATABASE_EXECUTOR =
            Executors.newSingleThreadExecutor();

    private InboundSmsSyncPolicy() {
    }

    public static boolean isDisabled(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceBoolean(
                context, "INBOUND_SMS_SYNC_DISABLED", false);
    }

    public static void apply(Context context, boolean disabled) {
        // The application context outlives the lambda without holding on to an activity.
        Context appContext = context.getApplicationContext();
        SharedPreferenceHelper.setSharedPreferenceBoolean(
                appContext, "INBOUND_SMS_SYNC_DISABLED", disabled);
        // Turning sync back on only changes the flag; nothing is queued again.
        if (!disabled) return;

        WorkManager.getInstance(appContext).cancelAllWorkByTag("sms_received");
        WorkManager.getInstance(appContext).cancelAllWorkByTag("observed_sms");
        // The delete runs asynchronously, so apply returns before the table is empty, and errors
        // are only logged.
        DATABASE_EXECUTOR.execute(() -> {
            try {
                AppDatabase.getInstance(appContext)
                        .pendingReceivedSmsDao().deleteAll();
                Log.i(TAG,
                        "System-sent-only mode enabled; cleared phone-originated SMS work");
            } catch (Exception exception) {
                Log.e(TAG, "Could not clear pending inbound SMS queue", exception);
            }
        });
    }
}
