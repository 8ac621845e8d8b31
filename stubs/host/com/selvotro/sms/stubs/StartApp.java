package com.selvotro.sms.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvotro.sms.ApiManager;
import com.selvotro.sms.activities.ModeSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the host's part under Robolectric and nothing more. It starts the server
 * stand-in, points the app at it, launches the launcher activity as Android would (the
 * application's onCreate first) and prints what the screen shows, top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandInServer.shared();
        System.out.println("Server stand-in: " + System.getProperty(ApiManager.BASE_URL_PROPERTY));
        ActivityController<ModeSelectionActivity> controller = Robolectric.buildActivity(ModeSelectionActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ModeSelectionActivity activity = controller.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("== " + (next != null ? "routed to " + next.getComponent().getShortClassName()
                : activity.getClass().getSimpleName()));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            System.out.println("[field: " + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("<" + view.getContentDescription() + ">");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
