package com.selvotro.sms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import com.selvotro.sms.dtos.SimInfoDTO;
import com.selvotro.sms.helpers.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission checks and the phone's active SIMs.
 */
public final class TextBeeUtils {
    private TextBeeUtils() {
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The active subscriptions, or an empty list when there is none or READ_PHONE_STATE is missing.
     */
    public static List<SubscriptionInfo> getAvailableSimSlots(Context context) {
        if (!isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) return new ArrayList<>();
        SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> sims = manager == null ? null : manager.getActiveSubscriptionInfoList();
        return sims == null ? new ArrayList<>() : sims;
    }

    public static List<SimInfoDTO> collectSimInfo(Context context) {
        List<SimInfoDTO> sims = new ArrayList<>();
        for (SubscriptionInfo info : getAvailableSimSlots(context)) {
            SimInfoDTO sim = new SimInfoDTO();
            sim.subscriptionId = info.getSubscriptionId();
            sim.slotIndex = info.getSimSlotIndex();
            sim.displayName = info.getDisplayName() == null ? null : info.getDisplayName().toString();
            sim.carrierName = info.getCarrierName() == null ? null : info.getCarrierName().toString();
            sims.add(sim);
        }
        return sims;
    }

    /**
     * While PREFERRED_SIM is unset (-1), stores the system's default SMS SIM when it is active,
     * else the only active SIM. An explicit choice, or SIMs that can't be read, change nothing.
     */
    public static void migratePreferredSimToExplicitSelection(Context context) {
        if (SharedPreferenceHelper.getSharedPreferenceInt(context, "PREFERRED_SIM", -1) != -1) return;
        List<SubscriptionInfo> sims = getAvailableSimSlots(context);
        int defaultSms = SubscriptionManager.getDefaultSmsSubscriptionId();
        for (SubscriptionInfo sim : sims) {
            if (sim.getSubscriptionId() == defaultSms) {
                SharedPreferenceHelper.setSharedPreferenceInt(context, "PREFERRED_SIM", defaultSms);
                return;
            }
        }
        if (sims.size() == 1) {
            SharedPreferenceHelper.setSharedPreferenceInt(context, "PREFERRED_SIM", sims.get(0).getSubscriptionId());
        }
    }
}
