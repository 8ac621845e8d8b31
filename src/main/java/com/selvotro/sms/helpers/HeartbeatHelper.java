/*
 * Decides from saved settings alone whether heartbeats may be sent.
 */
package com.selvotro.sms.helpers;

import android.content.Context;

/**
 * Whether this phone sends heartbeats: the same rule as each alarm tick.
 */
public final class HeartbeatHelper {
    private HeartbeatHelper() {
    }

    public static boolean isDeviceEligibleForHeartbeat(Context context) {
        // All four conditions must hold: the gateway is on (default off), heartbeats are on
        // (default on), and both a device id and a device key are stored. For example, a paired
        // phone with the gateway off is not eligible.
        return SharedPreferenceHelper.getSharedPreferenceBoolean(context, "GATEWAY_ENABLED", false)
                && SharedPreferenceHelper.getSharedPreferenceBoolean(context, "HEARTBEAT_ENABLED", true)
                && !SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_ID", "").isEmpty()
                && !SharedPreferenceHelper.getSharedPreferenceString(context, "API_KEY", "").isEmpty();
    }
}
