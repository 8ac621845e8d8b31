/*
 * Static helpers that route between the workspace and SMS-gateway modes of the app and give
 * screens a shared look. workspace and phone each store the chosen mode under LAST_MODE in shared
 * preferences, then pick a target activity from other stored flags. switcher builds a two-button
 * row whose unselected button calls one of them and finishes the current activity. entrance fades
 * views in, insets pads a root view around the system bars and keyboard, and dp converts
 * density-independent pixels for switcher.
 */
package com.selvotro.sms.helpers;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.selvotro.sms.R;
import com.selvotro.sms.activities.AccountAuthActivity;
import com.selvotro.sms.activities.GatewayPairActivity;
import com.selvotro.sms.activities.MainActivity;
import com.selvotro.sms.activities.OnboardingActivity;
import com.selvotro.sms.activities.WebDashboardActivity;

public final class AppNavigation {
    /**
     * Intent extra key under which workspace passes WORKSPACE to AccountAuthActivity.
     */
    public static final String DESTINATION = "AUTH_DESTINATION";
    public static final String WORKSPACE = "WORKSPACE";
    public static final String GATEWAY = "GATEWAY";

    public static void workspace(AppCompatActivity activity) {
        SharedPreferenceHelper.setSharedPreferenceString(activity, "LAST_MODE",
                WORKSPACE);
        boolean hasSession = SharedPreferenceHelper.getSharedPreferenceBoolean(activity, "WORKSPACE_SESSION",
                false);
        // A stored WORKSPACE_SESSION flag skips sign-in and opens the dashboard directly; without
        // it, sign-in opens with the destination extra.
        if (hasSession) {
            activity.startActivity(
                    new Intent(activity, WebDashboardActivity.class)
            );
            return;
        }
        Intent intent =
                new Intent(activity, AccountAuthActivity.class);
        intent.putExtra(
                DESTINATION,
                WORKSPACE);
        activity.startActivity(intent);
    }
    /**
     * No DEVICE_ID leads to pairing; a device id whose API_KEY starts with dvc_ but without
     * ONBOARDING_COMPLETED leads to onboarding with FORCE_SETUP; any other stored device id,
     * including one with a key lacking the dvc_ prefix, leads to MainActivity.
     */
    public static void phone(AppCompatActivity activity){
        SharedPreferenceHelper.setSharedPreferenceString(activity,"LAST_MODE",GATEWAY);
        var deviceId = SharedPreferenceHelper.getSharedPreferenceString(activity,"DEVICE_ID","");
        boolean hasDevice = !deviceId.isEmpty();
        boolean paired = hasDevice &&
                SharedPreferenceHelper.getSharedPreferenceString(activity,"API_KEY","").startsWith("dvc_");
        boolean onboard = paired && !SharedPreferenceHelper.getSharedPreferenceBoolean(
                activity,
                "ONBOARDING_COMPLETED",
                false);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task and removes
        // the activities above it.
        Intent intent = new Intent(activity,
                onboard ? OnboardingActivity.class : hasDevice ? MainActivity.class : GatewayPairActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(onboard) intent.putExtra("FORCE_SETUP",true);
        activity.startActivity(intent);
    }
    /**
     * Builds two equal-width buttons, index 0 Workspace and index 1 SMS client; the one matching
     * the workspace argument is drawn selected with a 1dp stroke and ignores clicks.
     */
    public static LinearLayout switcher(AppCompatActivity activity,boolean workspace){
        LinearLayout row=new LinearLayout(activity);
        row.setPadding(dp(activity,16),dp(activity,8),dp(activity,16),dp(activity,8));
        row.setBackgroundColor(activity.getColor(R.color.background_primary));
        for(int i=0;i<2;i++){
            boolean target=i==0;MaterialButton button=new MaterialButton(activity,null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(target?"Workspace":"SMS client");button.setAllCaps(false);button.setCornerRadius(dp(activity,18));
            boolean selected=workspace==target;button.setSelected(selected);
            button.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(selected?R.color.background_secondary:R.color.background_primary)));
            button.setTextColor(activity.getColor(selected?R.color.text_primary:R.color.text_secondary));button.setStrokeWidth(selected?dp(activity,1):0);
            button.setStrokeColor(ColorStateList.valueOf(activity.getColor(R.color.divider)));
            // Only the unselected button navigates, and it then finishes the calling activity.
            button.setOnClickListener(v->{if(!selected){if(target)workspace(activity);else phone(activity);activity.finish();}});
            // Width 0 with weight 1 splits the row evenly between the two buttons; the height is
            // 56dp.
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(activity,56),1);p.setMargins(dp(activity,3),0,dp(activity,3),0);row.addView(button,p);
        }
        return row;
    }
    public static void entrance(View view){
        // Skips the animation when the system has animators disabled; the check needs API 26, so
        // older devices always animate.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&!ValueAnimator.areAnimatorsEnabled())return;
        // Starts transparent and 16dp lower, then slides up to its laid-out position over 280 ms.
        view.setAlpha(0f);view.setTranslationY(16*view.getResources().getDisplayMetrics().density);
        view.animate().alpha(1f).translationY(0).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
    }
    public static void insets(AppCompatActivity activity, View root) {
        // Passing false keeps the status bar and navigation bar icons light-coloured.
        WindowCompat.getInsetsController(activity.getWindow(),
                activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(activity.getWindow(),
                        activity.getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());Insets ime=insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of the navigation bar and keyboard heights, so an
            // open keyboard lifts the content rather than covering it; for example, a 48px bar and
            // an 800px keyboard give 800px.
            v.setPadding(system.left,system.top,system.right,Math.max(system.bottom,ime.bottom));
            return insets;
        });
        // Asks for a fresh insets pass so the listener pads the view even if insets were
        // dispatched before it was set.
        ViewCompat.requestApplyInsets(root);
    }
    /**
     * Rounds to the nearest pixel: at density 2.625, 16dp gives 42.0 + 0.5, which becomes 42, and
     * 3dp gives 7.875 + 0.5, which becomes 8.
     */
    public static int dp(AppCompatActivity activity,int value){return(int)(value*activity.getResources().getDisplayMetrics().density+.5f);}
}
