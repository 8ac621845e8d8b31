/*
 * Checks the settings helpers and what they drive. The device key written through
 * SharedPreferenceHelper must land encrypted in booksi_sms_settings yet read back plain, and
 * choosing the phone path on the mode screen must force setup. The preferred SIM must migrate to
 * an explicit subscription id, and the core setup check must follow the granted permissions.
 * Robolectric shadows stand in for permissions and subscriptions.
 */
package com.selvotro.sms.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.SubscriptionManager;

import com.selvotro.sms.AppConstants;
import com.selvotro.sms.AppTest;
import com.selvotro.sms.TestSupport;
import com.selvotro.sms.TextBeeUtils;
import com.selvotro.sms.activities.ModeSelectionActivity;
import com.selvotro.sms.activities.OnboardingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;

public class SettingsTest extends AppTest {
    @Test
    public void deviceKeyIsStoredEncryptedAndReadPlain() throws Exception {
        TestSupport.server();
        // The key has the shape of a device credential: dvc_ followed by 43 characters.
        String key = "dvc_" + "k".repeat(43);
        SharedPreferenceHelper.setSharedPreferenceString(app, "DEVICE_ID", "device-1");
        SharedPreferenceHelper.setSharedPreferenceString(app, "API_KEY", key);

        // Reading the preference directly bypasses the helper and shows the stored form: an
        // enc:v1: prefix, with the plain key nowhere inside.
        String stored = app.getSharedPreferences("booksi_sms_settings", 0).getString("API_KEY", "");
        assertTrue(stored.startsWith("enc:v1:"));
        assertFalse(stored.contains(key));
        assertEquals(key, SharedPreferenceHelper.getSharedPreferenceString(app, "API_KEY", ""));

        // With SHOW_CHOICES set, the mode screen offers its choices. Picking the phone path must
        // open onboarding with FORCE_SETUP, even though a device id and key are already stored.
        ModeSelectionActivity screen = Robolectric.buildActivity(ModeSelectionActivity.class,
                new Intent().putExtra("SHOW_CHOICES", true)).setup().get();
        AppNavigation.phone(screen);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FORCE_SETUP", false));
    }

    @Test
    public void preferredSimMigratesToTheDefaultOrOnlySim() {
        ShadowSubscriptionManager sims = shadowOf(app.getSystemService(SubscriptionManager.class));
        sims.setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).buildSubscriptionInfo());
        // Subscription 4, in slot 1, is the default SMS SIM, but without READ_PHONE_STATE the
        // migration must leave PREFERRED_SIM at -1.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(4);
        TextBeeUtils.migratePreferredSimToExplicitSelection(app);
        assertEquals("SIMs unreadable without phone access", -1, preferredSim());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TextBeeUtils.migratePreferredSimToExplicitSelection(app);
        // Once the permission is granted, the default SMS subscription, 4, is chosen.
        assertEquals(4, preferredSim());

        // Resets the choice to -1 and removes the default, so with two active SIMs nothing may be
        // guessed.
        SharedPreferenceHelper.setSharedPreferenceInt(app, "PREFERRED_SIM", -1);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        TextBeeUtils.migratePreferredSimToExplicitSelection(app);
        assertEquals("two SIMs and no default: no guess", -1, preferredSim());

        // With a single active SIM, id 3, that SIM is chosen even though there is no default.
        sims.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo());
        TextBeeUtils.migratePreferredSimToExplicitSelection(app);
        assertEquals(3, preferredSim());

        // Any stored value other than -1 counts as an explicit choice and must survive migration,
        // even 9, which matches no active SIM.
        SharedPreferenceHelper.setSharedPreferenceInt(app, "PREFERRED_SIM", 9);
        TextBeeUtils.migratePreferredSimToExplicitSelection(app);
        assertEquals("an explicit choice stays", 9, preferredSim());
    }

    /**
     * -1 is the unset value that every migration assertion compares against.
     */
    private int preferredSim() {
        return SharedPreferenceHelper.getSharedPreferenceInt(app, "PREFERRED_SIM", -1);
    }

    @Test
    public void coreRequirementsFollowThePermissions() {
        // SMS permissions alone are not enough; the full requiredPermissions set is. Denying
        // RECEIVE_SMS again must fail the check.
        assertFalse(SetupRequirementsChecker.coreRequirementsMet(app));
        shadowOf(app).grantPermissions(AppConstants.smsPermissions);
        assertFalse(SetupRequirementsChecker.coreRequirementsMet(app));
        shadowOf(app).grantPermissions(AppConstants.requiredPermissions);
        assertTrue(SetupRequirementsChecker.coreRequirementsMet(app));
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);
        assertFalse(SetupRequirementsChecker.coreRequirementsMet(app));
        // requiredPermissions must include every SMS permission, so granting it covers both sets.
        assertTrue(Arrays.asList(AppConstants.requiredPermissions).containsAll(Arrays.asList(AppConstants.smsPermissions)));
    }
}
