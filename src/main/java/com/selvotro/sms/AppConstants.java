package com.selvotro.sms;

import android.Manifest;

/**
 * Permissions that the SMS gateway asks for; the manifest declares each of them.
 */
public final class AppConstants {
    /** What the gateway needs to send and receive SMS. */
    public static final String[] smsPermissions = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS
    };

    /** The SMS permissions plus access to the SIM list. */
    public static final String[] requiredPermissions = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE
    };

    private AppConstants() {
    }
}
