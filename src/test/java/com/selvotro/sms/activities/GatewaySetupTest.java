/*
 * Follows a phone from pairing to a running gateway. GatewayPairActivity takes a typed or scanned
 * pairing code, OnboardingActivity in forced setup picks a SIM and starts the gateway, and
 * MainActivity's home screen shows the result. Also covers plain onboarding that saves an API key
 * and device name, the missing-permission prompt and the saved-crash dialog. The helpers read the
 * latest AlertDialog and the last started intent, and TestSupport.find matches views by visible
 * text or hint, so these tests depend on the screens' wording. Server calls are awaited with
 * waitFor, while dialogs and pager moves need only an idle main looper.
 */
package com.selvotro.sms.activities;

import static com.selvotro.sms.TestSupport.find;
import static com.selvotro.sms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvotro.sms.AppConstants;
import com.selvotro.sms.AppTest;
import com.selvotro.sms.R;
import com.selvotro.sms.TestSupport;
import com.selvotro.sms.helpers.SharedPreferenceHelper;
import com.selvotro.sms.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Pairing, secure setup, plain onboarding and the phone's home screen. */
public class GatewaySetupTest extends AppTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    /**
     * Returns the simple class name of the next started activity, or null if none was started. The
     * greedy pattern strips everything up to the last dot, so a full class name ending in
     * MainActivity becomes "MainActivity".
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName().replaceFirst(".*\\.", "");
    }

    /**
     * Returns the title or message of the latest dialog only while it is showing, and ""
     * otherwise. A dismissed or absent dialog never matches a non-empty text.
     */
    private static String dialogText(String part) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(((TextView) dialog.findViewById(
                part.equals("title") ? androidx.appcompat.R.id.alertTitle : android.R.id.message)).getText()) : "";
    }

    /**
     * Clicks the button, then idles the looper so the work the click posts to the main thread runs
     * before the next assertion.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedCodePairsThePhoneAndBadCodesAreRefused() throws Exception {
        GatewayPairActivity pair = Robolectric.buildActivity(GatewayPairActivity.class).setup().get();
        // The code field is hidden until this link is clicked.
        find(pair, TextView.class, "Enter a pairing code instead").performClick();
        EditText code = find(pair, EditText.class, "Pairing code");
        Button connect = find(pair, Button.class, "Connect phone");

        // A code of the wrong form is refused locally at once. The 43-character code below passes
        // the form check but is unknown to the server, so its failure must be waited for.
        code.setText("too-short");
        connect.performClick();
        assertTrue(TestSupport.screen(pair).contains("Use a pairing code from Connect a phone in your workspace."));
        code.setText("A".repeat(43));
        connect.performClick();
        waitFor(() -> TestSupport.screen(pair).contains("Pairing failed or the code expired."));

        // The spaces around a valid code must be trimmed before pairing.
        code.setText(" " + server.mintPairingCode(StandInServer.OWNER_EMAIL) + " ");
        connect.performClick();
        waitFor(pair::isFinishing);
        assertEquals("OnboardingActivity", started(pair));
        assertEquals("Owner Workspace", SharedPreferenceHelper.getSharedPreferenceString(app, "GATEWAY_ACCOUNT", ""));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceString(app, "API_KEY", "").matches("dvc_[A-Za-z0-9_-]{43}"));
        // The read defaults to true, so this passes only if pairing stored false: a newly paired
        // phone starts with its gateway off.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(app, "GATEWAY_ENABLED", true));
        String deviceId = SharedPreferenceHelper.getSharedPreferenceString(app, "DEVICE_ID", "");
        // The pairing request must have carried the phone's push token, which the server keeps
        // under fcmToken.
        assertTrue(server.device(deviceId).pairing.get("fcmToken").getAsString().startsWith("fcm_"));
    }

    @Test
    public void scannedQrPairsThePhone() throws Exception {
        GatewayPairActivity pair = Robolectric.buildActivity(GatewayPairActivity.class).setup().get();
        find(pair, Button.class, "Scan pairing QR").performClick();
        // The scanner is started for a result, and its SCAN_RESULT is a pairing link with the code
        // in its query.
        ShadowActivity.IntentForResult scan = shadowOf(pair).getNextStartedActivityForResult();
        shadowOf(pair).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "booksi-sms://pair?code=" + server.mintPairingCode(StandInServer.OWNER_EMAIL)));
        waitFor(pair::isFinishing);
        assertEquals("OnboardingActivity", started(pair));
        assertFalse(SharedPreferenceHelper.getSharedPreferenceString(app, "DEVICE_ID", "").isEmpty());
    }

    @Test
    public void secureSetupStartsTheGatewayOnTheChosenSim() throws Exception {
        // Pairs and enables the phone, then resets both flags so forced setup runs as it would
        // straight after pairing.
        StandInServer.Device device = TestSupport.startedGateway();
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "GATEWAY_ENABLED", false);
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "ONBOARDING_COMPLETED", false);
        // All permissions are granted up front, so the permission step reports them as granted.
        shadowOf(app).grantPermissions(AppConstants.requiredPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class,
                new Intent().putExtra("FORCE_SETUP", true)).setup();
        OnboardingActivity setup = controller.get();
        // Subscription ids are small numbers, like generated view ids: this one is also the pager's list's.
        int homeSim = ((ViewGroup) setup.findViewById(R.id.onboardingViewPager)).getChildAt(0).getId();
        // Two active SIMs in slots 0 and 1. Labels show the slot counted from one, so slot index 1
        // appears as "Slot 2".
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setDisplayName("Work SIM").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(homeSim).setSimSlotIndex(1).setDisplayName("Home SIM").buildSubscriptionInfo());
        // Pausing and resuming makes the screen reload the SIM list and the connection state.
        controller.pause().resume();
        assertTrue(TestSupport.screen(setup).contains("Connected to Owner Workspace"));
        assertTrue(TestSupport.screen(setup).contains("All permissions granted"));
        find(setup, Button.class, "Next").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(setup, Button.class, "Start gateway").performClick();
        // Without a chosen SIM there is either no dialog or one whose title does not begin with
        // "Start".
        assertFalse("no SIM chosen yet", dialogText("title").startsWith("Start"));
        find(setup, RadioButton.class, "Home SIM (Slot 2)").performClick();
        // A second reload must keep the choice the user made.
        controller.pause().resume();
        assertTrue("choice still shown after the SIM list reloads", find(setup, RadioButton.class, "Home SIM (Slot 2)").isChecked());
        find(setup, Button.class, "Start gateway").performClick();
        // The confirmation dialog names the account, and its positive button starts the gateway.
        assertTrue(dialogText("message").startsWith("Connected to Owner Workspace."));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(setup::isFinishing);
        assertEquals("MainActivity", started(setup));
        // PREFERRED_SIM must hold the chosen SIM's subscription id.
        assertEquals(homeSim, SharedPreferenceHelper.getSharedPreferenceInt(app, "PREFERRED_SIM", -1));
        // The first device update sent to the server must report the gateway as enabled and list
        // both SIMs.
        assertTrue(device.updates.get(0).get("enabled").getAsBoolean());
        assertEquals(2, device.updates.get(0).getAsJsonObject("simInfo").getAsJsonArray("sims").size());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        waitFor(() -> !device.heartbeats.isEmpty());

        // A fresh MainActivity reads the stored state and must show the account, device id and
        // running gateway.
        String home = TestSupport.screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(home.contains("Connected to Owner Workspace"));
        assertTrue(home.contains("Device ID: " + device.id));
        assertTrue(home.contains("Gateway is on"));
    }

    @Test
    public void plainOnboardingSavesTheKeyAndDeviceName() {
        // Without FORCE_SETUP a permission dialog opens at start, and the negative button
        // dismisses it so the pager can be used.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        find(onboarding, Button.class, "Next").performClick();
        // Two Next clicks reach the page with the key and name inputs, and idling lets the pager
        // settle there.
        find(onboarding, Button.class, "Next").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        onboarding.<EditText>findViewById(R.id.onboardingApiKeyInput).setText(" account-api-key ");
        onboarding.<EditText>findViewById(R.id.onboardingDeviceNameInput).setText("Front desk phone");
        find(onboarding, Button.class, "Get started").performClick();

        Intent main = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("FROM_ONBOARDING", false));
        // The key must be saved trimmed of its surrounding spaces.
        assertEquals("account-api-key", SharedPreferenceHelper.getSharedPreferenceString(app, "API_KEY", ""));
        assertEquals("Front desk phone", SharedPreferenceHelper.getSharedPreferenceString(app, "DEVICE_NAME", ""));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(app, "ONBOARDING_COMPLETED", false));
    }

    @Test
    public void missingPermissionPromptGrantsTheNextItem() {
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permissions needed", dialogText("title"));
        // Every missing item is listed. The positive button then requests the SMS permissions
        // first, which the test checks by the number of permissions requested.
        assertTrue(dialogText("message").contains("• SMS\n• Phone / SIM\n• Notifications\n• Unrestricted battery use"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity screen = shadowOf(controller.get());
        assertEquals(AppConstants.smsPermissions.length, screen.getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app).grantPermissions(AppConstants.requiredPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the runtime permissions are granted, the full lifecycle round makes the screen
        // check again, and now only battery use is missing.
        controller.pause().resume().pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The gateway needs access to:\n• Unrestricted battery use\n\nGrant the next missing item now. You can also continue setup.",
                dialogText("message"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent battery = screen.getNextStartedActivity();
        // The battery request must name this app through a "package:" data URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
    }

    @Test
    public void savedCrashIsShownOnceThenSetupContinues() {
        // The crash is saved before setup opens. Its dialog must appear before the SMS step's
        // content, which shows only after OK is pressed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        OnboardingActivity first = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(dialogText("message").contains("java.lang.IllegalStateException: boom"));
        assertFalse(TestSupport.screen(first).contains("Allow SMS access"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.screen(first).contains("Allow SMS access"));

        // Clearing the latest dialog keeps the check below from seeing the first screen's dialog.
        // The crash must be shown only once.
        ShadowDialog.reset();
        OnboardingActivity second = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertFalse(dialogText("message").contains("boom"));
        assertNotNull(find(second, Button.class, "Grant SMS Permissions"));
    }
}
