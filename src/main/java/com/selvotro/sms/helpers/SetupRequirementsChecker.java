package com.selvotro.sms.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.selvotro.sms.AppConstants;
import com.selvotro.sms.TextBeeUtils;

import java.util.Arrays;

/**
 * What the gateway needs from the system before it can start.
 */
public final class SetupRequirementsChecker {
    private SetupRequirementsChecker() {
    }

    public static boolean isBatteryOptimizationExempt(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** The system screen that asks to exempt this package from battery optimization. */
    public static Intent buildBatterySettingsIntent(Context context) {
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /** True when every required permission (SMS and phone state) is granted. */
    public static boolean coreRequirementsMet(Context context) {
        return Arrays.stream(AppConstants.requiredPermissions)
                .allMatch(permission -> TextBeeUtils.isPermissionGranted(context, permission));
    }
}
