/*
 * Checks routing from ModeSelectionActivity and from MainActivity's mode switcher, by reading the
 * next started activity and the LAST_MODE preference. With nothing stored the entry screen stays
 * open and offers both modes. A remembered WORKSPACE leads to sign-in, or to the dashboard once a
 * workspace session is flagged. A paired, onboarded phone goes to MainActivity and records
 * GATEWAY. SHOW_CHOICES keeps the chooser open.
 */
package com.selvotro.sms.activities;

import static com.selvotro.sms.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.button.MaterialButton;
import com.selvotro.sms.AppTest;
import com.selvotro.sms.helpers.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends AppTest {
    private ModeSelectionActivity launch(Intent intent) {
        return Robolectric.buildActivity(ModeSelectionActivity.class, intent).setup().get();
    }

    /**
     * Simple class name of the next started activity, or null if none was started. Everything up
     * to the last dot is stripped.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName().replaceFirst(".*\\.", "");
    }

    @Test
    public void entryScreenRoutesToTheRememberedMode() {
        ModeSelectionActivity first = launch(new Intent());
        assertNull(next(first));
        assertNotNull(find(first, MaterialButton.class, "Open workspace"));
        assertNotNull(find(first, MaterialButton.class, "Connect this phone"));

        // Preferences persist between launches within the test, so each step builds on the state
        // set before it.
        SharedPreferenceHelper.setSharedPreferenceString(app, "LAST_MODE", "WORKSPACE");
        ModeSelectionActivity workspace = launch(new Intent());
        assertEquals("AccountAuthActivity", next(workspace));
        assertTrue(workspace.isFinishing());

        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "WORKSPACE_SESSION", true);
        assertEquals("WebDashboardActivity", next(launch(new Intent())));

        // WORKSPACE_SESSION is still true here, yet with LAST_MODE empty a paired, onboarded phone
        // routes to MainActivity.
        SharedPreferenceHelper.setSharedPreferenceString(app, "LAST_MODE", "");
        SharedPreferenceHelper.setSharedPreferenceString(app, "DEVICE_ID", "device-1");
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "ONBOARDING_COMPLETED", true);
        assertEquals("MainActivity", next(launch(new Intent())));
        assertEquals("GATEWAY", SharedPreferenceHelper.getSharedPreferenceString(app, "LAST_MODE", ""));

        // SHOW_CHOICES overrides the GATEWAY mode just remembered, so nothing is started.
        ModeSelectionActivity choices = launch(new Intent().putExtra("SHOW_CHOICES", true));
        assertNull(next(choices));
        assertNotNull(find(choices, MaterialButton.class, "Open workspace"));
    }

    @Test
    public void switcherRoutesToTheOtherModeOnly() {
        MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing the current mode starts nothing and keeps the screen open. Choosing Workspace
        // opens sign-in, finishes this screen and remembers the new mode.
        find(phone, MaterialButton.class, "SMS client").performClick();
        assertNull(next(phone));
        assertFalse(phone.isFinishing());

        find(phone, MaterialButton.class, "Workspace").performClick();
        assertEquals("AccountAuthActivity", next(phone));
        assertTrue(phone.isFinishing());
        assertEquals("WORKSPACE", SharedPreferenceHelper.getSharedPreferenceString(app, "LAST_MODE", ""));
    }
}
