/*
 * Wraps one private SharedPreferences file for typed reads and writes of the app's settings. Only
 * the API_KEY string passes through DeviceSecretStorage: it is decrypted on read and encrypted on
 * write. Every other key is stored as given.
 */
package com.selvotro.sms.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one private preferences file. API_KEY, the device key, is stored
 * encrypted through DeviceSecretStorage; a storage failure reaches the caller as an
 * IllegalStateException.
 */
public final class SharedPreferenceHelper {
    private static final String PREFS = "booksi_sms_settings";
    /**
     * The preference key whose string value is encrypted; the match is exact and case-sensitive.
     */
    private static final String DEVICE_KEY = "API_KEY";

    private SharedPreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context gives every caller the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        String value = prefs(context).getString(key, defValue);
        // When the key is absent, the default is also passed through decrypt for API_KEY.
        return DEVICE_KEY.equals(key) ? DeviceSecretStorage.decrypt(value) : value;
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        // apply writes to disk in the background, but a later read in this process sees the new
        // value at once.
        prefs(context).edit()
                .putString(key, DEVICE_KEY.equals(key) ? DeviceSecretStorage.encrypt(value) : value)
                .apply();
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        // Reading a key that was stored as another type throws ClassCastException.
        return prefs(context).getInt(key, defValue);
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void clearSharedPreference(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
