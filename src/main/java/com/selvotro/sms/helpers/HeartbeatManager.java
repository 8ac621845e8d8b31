package com.selvotro.sms.helpers;

import android.content.Context;

import com.selvotro.sms.receivers.HeartbeatAlarmReceiver;

/**
 * Requests a heartbeat flush outside the alarm chain, such as at app start.
 */
public final class HeartbeatManager {
    private HeartbeatManager() {
    }

    public static void triggerHeartbeat(Context context, String source) {
        if (!HeartbeatHelper.isDeviceEligibleForHeartbeat(context)) {
            DeviceDiagnostics.record(context, "heartbeat_trigger_skipped", "source_" + source + ":not_eligible");
            return;
        }
        HeartbeatAlarmReceiver.enqueueFlushWorker(context, source);
    }
}
