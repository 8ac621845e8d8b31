/*
 * Runs the first-start setup flow. On create it decides whether to skip straight to MainActivity
 * or show a slide pager: a permission slide, a SIM choice slide and, outside secure setup, a
 * connect slide for the API key and device name. The adapter binds each slide by position, and the
 * setup methods cache the slide views in fields so that permission results, onResume and the QR
 * result can update them later. Choices persist through SharedPreferenceHelper keys such as
 * PREFERRED_SIM, API_KEY and ONBOARDING_COMPLETED. In secure setup the last button confirms and
 * sends an enable request to the server before opening the main screen, and the
 * onboardingCompleted flag stops either completion path from running twice.
 */
package com.selvotro.sms.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvotro.sms.ApiManager;
import com.selvotro.sms.AppConstants;
import com.selvotro.sms.BuildConfig;
import com.selvotro.sms.R;
import com.selvotro.sms.SMSGatewayApplication;
import com.selvotro.sms.TextBeeUtils;
import com.selvotro.sms.dtos.RegisterDeviceInputDTO;
import com.selvotro.sms.dtos.RegisterDeviceResponseDTO;
import com.selvotro.sms.dtos.SimInfoCollectionDTO;
import com.selvotro.sms.helpers.AppNavigation;
import com.selvotro.sms.helpers.HeartbeatManager;
import com.selvotro.sms.helpers.SetupRequirementsChecker;
import com.selvotro.sms.helpers.SharedPreferenceHelper;
import com.selvotro.sms.receivers.HeartbeatAlarmReceiver;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The pager, buttons and slide views are only assigned once continueOnCreate passes its skip
 * check, so code that can run earlier, such as onResume, checks them for null.
 */
public class OnboardingActivity extends AppCompatActivity {

    private static final String TAG = "OnboardingActivity";

    /**
     * These request codes tell the three permission requests apart in onRequestPermissionsResult;
     * SMS (100) and phone (102) share one branch there, and notifications (101) have their own.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 101;
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int PHONE_PERMISSION_REQUEST_CODE = 102;
    /**
     * Reuses the scanner library's own request code so that onActivityResult can recognise the
     * scan result.
     */
    private static final int SCAN_QR_REQUEST_CODE = IntentIntegrator.REQUEST_CODE;

    private ViewPager2 viewPager;
    private Button nextBtn;
    private Button backBtn;
    private TextView skipBtn;
    private LinearLayout dotsContainer;
    /**
     * One indicator view per slide, built by setupDots and indexed by pager position in
     * updateDots.
     */
    private View[] dots;
    private Context mContext;

    // Slide-specific views
    private View permissionSlideView;
    /**
     * Slide views stay null until the adapter binds that position, so every refresh helper returns
     * early or skips work on null.
     */
    private View simSlideView;
    private View connectSlideView;
    /**
     * When true the flow has two slides and no connect slide, Skip is hidden, the
     * missing-permission prompt is not shown, and the last step goes to confirmStartGateway
     * instead of saving the connect fields.
     */
    private boolean secureSetup = false;
    /**
     * Set once a completion path starts, so a second tap or the delayed QR completion cannot run
     * it again; activateGateway clears it when the server call fails so the user can retry.
     */
    private boolean onboardingCompleted = false;
    /**
     * Limits the missing-permission dialog to one showing per stretch in the foreground; onResume
     * sets it and onStop clears it.
     */
    private boolean permissionPromptShownThisForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // Show the last crash report first, if one was stored
        if (showCrashLogIfPresent()) {
            // The rest of setup waits until the crash dialog's OK button calls continueOnCreate.
            return;
        }
        continueOnCreate();
    }

    private void continueOnCreate() {
        // The stored preference. The onboardingCompleted field only tracks completion within this
        // activity instance and is still false here.
        boolean completedBefore = SharedPreferenceHelper.getSharedPreferenceBoolean(mContext, "ONBOARDING_COMPLETED", false);
        String existingDeviceId = SharedPreferenceHelper.getSharedPreferenceString(mContext, "DEVICE_ID", "");

        // A device key ("dvc_" prefix) on a registered but unfinished device
        // means this phone still has to go through the gateway setup.
        boolean provisioned = SharedPreferenceHelper.getSharedPreferenceString(mContext, "API_KEY", "").startsWith("dvc_");
        // Example: with no FORCE_SETUP extra, ONBOARDING_COMPLETED false, DEVICE_ID "abc" and
        // API_KEY "dvc_x", secureSetup is true; with the same values but an API_KEY that lacks the
        // prefix it is false, and the branch below marks onboarding complete and opens main.
        secureSetup = getIntent().getBooleanExtra("FORCE_SETUP", false)
                || (!completedBefore && !existingDeviceId.isEmpty() && provisioned);

        // Skip onboarding if already completed or registered, unless secure setup is required.
        if (!secureSetup && (completedBefore || !existingDeviceId.isEmpty())) {
            // A registered device that never recorded completion is marked complete here, so later
            // launches take the fast path on completedBefore alone.
            if (!completedBefore) {
                SharedPreferenceHelper.setSharedPreferenceBoolean(mContext, "ONBOARDING_COMPLETED", true);
            }
            // The no-argument form passes FROM_ONBOARDING false to MainActivity.
            launchMain();
            return;
        }

        setContentView(R.layout.activity_onboarding);

        // The first child of android.R.id.content is the onboarding layout that setContentView
        // just added.
        FrameLayout content = findViewById(android.R.id.content);
        // In secure setup the layout is moved into a vertical column: a "Connected to" header on
        // top, the original layout in the middle and the navigation switcher at the bottom. Insets
        // go to the column, which is why the original layout stops fitting system windows.
        if (secureSetup) {
            View originalContent = content.getChildAt(0);
            content.removeView(originalContent);
            originalContent.setFitsSystemWindows(false);
            LinearLayout onboardingContent = new LinearLayout(this);
            onboardingContent.setOrientation(LinearLayout.VERTICAL);
            onboardingContent.setBackgroundColor(getColor(R.color.background_primary));
            TextView connectedText = new TextView(this);
            // Falls back to the literal "your workspace" when no account name is stored;
            // confirmStartGateway uses the same fallback in its dialog.
            String workspace = SharedPreferenceHelper.getSharedPreferenceString(this, "GATEWAY_ACCOUNT", "your workspace");
            connectedText.setText("Connected to " + workspace);
            connectedText.setTextColor(getColor(R.color.text_secondary));
            connectedText.setTextSize(14);
            // setPadding takes raw pixels, so this padding is not scaled by screen density the way
            // the dots are.
            connectedText.setPadding(24, 12, 24, 0);
            onboardingContent.addView(connectedText);
            // A height of 0 with weight 1 lets the original layout fill whatever space the header
            // and switcher leave.
            onboardingContent.addView(originalContent, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            onboardingContent.addView(AppNavigation.switcher(this, false));
            content.addView(onboardingContent);
            AppNavigation.insets(this, onboardingContent);
        }

        viewPager = findViewById(R.id.onboardingViewPager);
        backBtn = findViewById(R.id.backBtn);
        nextBtn = findViewById(R.id.nextBtn);
        skipBtn = findViewById(R.id.skipBtn);
        dotsContainer = findViewById(R.id.dotsContainer);

        // Setup dot indicators
        setupDots(secureSetup ? 2 : 3);
        if (secureSetup) skipBtn.setVisibility(View.GONE);
        // The dot count matches the adapter's layout count (two or three), and the first dot is
        // highlighted before any page change is reported.
        updateDots(0);

        OnboardingAdapter adapter = new OnboardingAdapter();
        viewPager.setAdapter(adapter);
        // A limit of 3 keeps every slide laid out off screen, so the slide fields cached at bind
        // time stay attached while the user pages back and forth.
        viewPager.setOffscreenPageLimit(3);

        // Simple fade-only transformation
        viewPager.setPageTransformer((page, position) -> {
            // position is the page's offset from the centre: the shown page at 0 gets alpha 1, a
            // neighbour at ±1 gets 0.5, and halfway through a swipe (0.5) gives 0.75.
            page.setAlpha(1f - Math.abs(position) * 0.5f);
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
                backBtn.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

                // Update next button text on last page
                boolean lastPage = position == (secureSetup ? 1 : 2);
                // The last index is 1 in secure setup and 2 otherwise, matching the length of the
                // adapter's layouts array.
                if (lastPage) {
                    nextBtn.setText(secureSetup ? "Start gateway" : "Get started");
                } else {
                    nextBtn.setText("Next");
                }
                // Replays the staggered fade-in every time a page is selected, not only on first
                // display.
                animateSlideEntrance(position);
            }
        });

        nextBtn.setOnClickListener(v -> {
            int current = viewPager.getCurrentItem();
            // Before the last index this pages forward; on the last page it finishes, which in
            // secure setup opens the confirmation dialog instead.
            if (current < (secureSetup ? 1 : 2)) {
                viewPager.setCurrentItem(current + 1, true);
            } else {
                completeOnboarding();
            }
        });

        backBtn.setOnClickListener(v -> {
            int current = viewPager.getCurrentItem();
            if (current > 0) {
                viewPager.setCurrentItem(current - 1, true);
            }
        });

        // Skip finishes from any page; outside secure setup it saves whatever the connect slide
        // holds, but only if that slide has been bound.
        skipBtn.setOnClickListener(v -> completeOnboarding());
    }

    // ─── Crash diagnostics ────────────────────────────────────────────────────

    private boolean showCrashLogIfPresent() {
        // Returns true when a stored crash report is shown, which tells onCreate to wait for the
        // dialog instead of continuing now.
        try {
            SharedPreferences prefs =
                    getSharedPreferences(SMSGatewayApplication.CRASH_LOG_PREFS, MODE_PRIVATE);
            String crash = prefs.getString(SMSGatewayApplication.CRASH_LOG_KEY, null);
            if (crash != null) {
                // Clear IMMEDIATELY so a subsequent crash before dismissal isn't lost
                prefs.edit().remove(SMSGatewayApplication.CRASH_LOG_KEY).apply();
                // Blank content behind a plain message dialog; setup continues on OK
                setContentView(new View(this));
                // The dialog cannot be cancelled, so OK is the only way forward and it resumes
                // setup.
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Skylark Crash Report")
                        .setMessage("The app crashed last time. Please screenshot this and send it to the developer:\n\n" + crash)
                        .setPositiveButton("OK", (d, w) -> continueOnCreate())
                        .setCancelable(false)
                        .show();
                return true;
            }
        } catch (Throwable t) {
            // Suppressed — even crash-diagnostic failure shouldn't block onboarding
        }
        return false;
    }

    // ─── Dots ──────────────────────────────────────────────────────────────────

    private void setupDots(int count) {
        // Rebuilds the indicator row from scratch. Each dot is 8dp square with 5dp side margins,
        // converted to pixels by density; at density 2 that is 16px with 10px margins.
        dots = new View[count];
        dotsContainer.removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            int margin = (int) (5 * getResources().getDisplayMetrics().density);
            params.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.bg_dot_inactive);
            dotsContainer.addView(dot);
            dots[i] = dot;
        }
    }

    /**
     * Only the dot at index becomes active and grows to scale 1.4 with an overshoot, while every
     * other dot returns to scale 1. An index outside the array leaves all dots inactive.
     */
    private void updateDots(int index) {
        for (int i = 0; i < dots.length; i++) {
            if (i == index) {
                dots[i].setBackgroundResource(R.drawable.bg_dot_active);
                dots[i].animate().scaleX(1.4f).scaleY(1.4f).setDuration(200).setInterpolator(new OvershootInterpolator()).start();
            } else {
                dots[i].setBackgroundResource(R.drawable.bg_dot_inactive);
                dots[i].animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            }
        }
    }

    // ─── Slide entrance animations ────────────────────────────────────────────

    /**
     * Animate child views of the current slide with a staggered fade-in.
     */
    private void animateSlideEntrance(int position) {
        // Only a slide that has been bound has a cached view; an unbound or unknown position
        // returns without animating.
        View slide = null;
        switch (position) {
            case 0: slide = permissionSlideView; break;
            case 1: slide = simSlideView; break;
            case 2: slide = connectSlideView; break;
        }
        if (slide == null) return;

        // Treats the slide root as a ViewGroup. Each direct child starts transparent and 30px
        // lower, then rises into place, with child i starting i*80 ms later; the fourth child (i =
        // 3) starts at 240 ms and ends at 590 ms.
        ViewGroup container = (ViewGroup) slide;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationY(30f);
            child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(350)
                    .setStartDelay(i * 80)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    // ─── Permissions slide ────────────────────────────────────────────────────

    private void setupPermissionSlide(View slideView) {
        // Cached so that permission results and onResume can update this slide's button and
        // completion badge.
        permissionSlideView = slideView;

        Button grantPermissionBtn = slideView.findViewById(R.id.grantPermissionBtn);
        View permissionGrantedContainer = slideView.findViewById(R.id.permissionGrantedContainer);

        // Check if all required permissions are already granted
        boolean allPermissionsGranted = Arrays.stream(AppConstants.requiredPermissions)
                .allMatch(permission -> TextBeeUtils.isPermissionGranted(mContext, permission))
                && isNotificationPermissionGranted();

        // SMS can already be allowed while phone access is still missing.
        if (!allPermissionsGranted) {
            // The label names what the click handler will ask for next: phone access if it is
            // still missing, otherwise notifications. While any SMS permission is missing the
            // layout's own label stays.
            boolean allSmsPermissionsGranted = Arrays.stream(AppConstants.smsPermissions)
                    .allMatch(permission -> TextBeeUtils.isPermissionGranted(mContext, permission));

            if (allSmsPermissionsGranted) {
                boolean phoneStateGranted = TextBeeUtils.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE);
                grantPermissionBtn.setText(phoneStateGranted ? "Enable Notifications" : "Grant Phone / SIM Access");
            }
        }

        // The completion badge pops in from scale 0 with an overshoot over 400 ms.
        if (allPermissionsGranted) {
            grantPermissionBtn.setVisibility(View.GONE);
            permissionGrantedContainer.setVisibility(View.VISIBLE);
            permissionGrantedContainer.setScaleX(0f);
            permissionGrantedContainer.setScaleY(0f);
            permissionGrantedContainer.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(400)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
        }

        // The handler re-checks on every tap and asks for one group at a time, in this order:
        // missing SMS permissions, then phone state, then notifications. It reveals the badge only
        // when none of these is missing.
        grantPermissionBtn.setOnClickListener(v -> {
            String[] missing = Arrays.stream(AppConstants.smsPermissions)
                    .filter(p -> !TextBeeUtils.isPermissionGranted(mContext, p))
                    .toArray(String[]::new);
            if (missing.length == 0) {
                // Keep requesting until phone and notification access are both
                // granted before showing completion.
                if (!TextBeeUtils.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                    requestPhonePermission();
                    return;
                }
                if (!isNotificationPermissionGranted()) {
                    requestNotificationPermission();
                    return;
                }
                grantPermissionBtn.setVisibility(View.GONE);
                permissionGrantedContainer.setVisibility(View.VISIBLE);
                permissionGrantedContainer.setScaleX(0f);
                permissionGrantedContainer.setScaleY(0f);
                permissionGrantedContainer.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(400)
                        .setInterpolator(new OvershootInterpolator())
                        .start();
            } else {
                requestSmsPermissions();
            }
        });
    }

    // ─── SIM slide ────────────────────────────────────────────────────────────

    private void setupSimSlide(View slideView) {
        // Cached so that refreshSimSlide can rebuild the radio list once phone access is granted.
        simSlideView = slideView;
        RadioGroup simGroup = slideView.findViewById(R.id.onboardingSimGroup);
        TextView noSimText = slideView.findViewById(R.id.noSimText);
        populateSimOptions(simGroup, noSimText);
    }

    /**
     * Rebuilds the SIM radio list from scratch. Each radio button's id is the SIM's subscription
     * id, so the checked ids and PREFERRED_SIM hold subscription ids, with -1 meaning no choice.
     */
    private void populateSimOptions(RadioGroup simGroup, TextView noSimText) {
        // The group keeps its checked id past removeAllViews, and check() below would skip it.
        simGroup.clearCheck();
        simGroup.removeAllViews();
        // The group stays hidden until SIMs are found, so an early return leaves only the
        // explanatory text visible.
        simGroup.setVisibility(View.GONE);

        try {
            // Checks the full required permission set, not only the SMS set, before reading
            // subscription info.
            boolean allPerms = Arrays.stream(AppConstants.requiredPermissions)
                    .allMatch(p -> TextBeeUtils.isPermissionGranted(mContext, p));
            if (!allPerms) {
                noSimText.setVisibility(View.VISIBLE);
                noSimText.setText("Grant permissions first to see available SIMs");
                return;
            }

            List<SubscriptionInfo> simSlots = TextBeeUtils.getAvailableSimSlots(mContext);
            // Both a null list and an empty list count as no SIM.
            if (simSlots == null || simSlots.isEmpty()) {
                noSimText.setVisibility(View.VISIBLE);
                noSimText.setText("No SIM cards detected");
                return;
            }

            noSimText.setVisibility(View.GONE);
            simGroup.setVisibility(View.VISIBLE);

            // Turn any implicit SIM preference into an explicit selection.
            TextBeeUtils.migratePreferredSimToExplicitSelection(mContext);

            for (SubscriptionInfo info : simSlots) {
                String displayName = info.getDisplayName() != null ? info.getDisplayName().toString() : "SIM";
                RadioButton radioButton = new RadioButton(this);
                // The slot index is zero-based, so slot 0 is shown as "Slot 1".
                radioButton.setText(displayName + " (Slot " + (info.getSimSlotIndex() + 1) + ")");
                // Using the subscription id as the view id lets check() and the listener's
                // checkedId map straight to the stored preference.
                radioButton.setId(info.getSubscriptionId());
                radioButton.setTextColor(getResources().getColor(R.color.text_primary));
                radioButton.setPadding(8, 16, 0, 16);
                simGroup.addView(radioButton);
            }

            int preferredSim = SharedPreferenceHelper.getSharedPreferenceInt(
                    mContext, "PREFERRED_SIM", -1);
            // -1 is RadioGroup's own value for no selection, so a missing preference checks
            // nothing.
            if (preferredSim != -1) {
                simGroup.check(preferredSim);
            }

            // The listener is attached after the initial check(), so restoring the saved choice
            // does not write the preference again; on a reload the previous listener writes the
            // same value.
            simGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // On a reload, clearCheck reports -1 to the previous listener; findViewById finds
                // no button for it, so the saved SIM is kept rather than cleared.
                RadioButton rb = group.findViewById(checkedId);
                if (rb != null) {
                    SharedPreferenceHelper.setSharedPreferenceInt(
                            mContext, "PREFERRED_SIM", checkedId);
                }
            });
        } catch (Exception e) {
            // Any failure while reading SIMs shows a fallback message and logs the error.
            noSimText.setVisibility(View.VISIBLE);
            noSimText.setText("Could not load SIM info");
            Log.e(TAG, "Error populating SIM options", e);
        }
    }

    // ─── Connect slide ────────────────────────────────────────────────────────

    private void setupConnectSlide(View slideView) {
        // Cached so that the QR result and completeOnboarding can read and fill its fields.
        connectSlideView = slideView;
        EditText apiKeyInput = slideView.findViewById(R.id.onboardingApiKeyInput);
        EditText deviceNameInput = slideView.findViewById(R.id.onboardingDeviceNameInput);
        Button scanQrBtn = slideView.findViewById(R.id.onboardingScanQrBtn);

        // Pre-populate device name
        String savedName = SharedPreferenceHelper.getSharedPreferenceString(
                mContext, "DEVICE_NAME", "");
        // With no saved name the field is prefilled with brand and model; for example, BRAND
        // "acme" and MODEL "X1" give "acme X1".
        if (savedName.isEmpty()) {
            deviceNameInput.setText(Build.BRAND + " " + Build.MODEL);
        } else {
            deviceNameInput.setText(savedName);
        }

        // Pre-populate API key if existing
        String savedKey = SharedPreferenceHelper.getSharedPreferenceString(
                mContext, "API_KEY", "");
        if (!savedKey.isEmpty()) {
            apiKeyInput.setText(savedKey);
        }

        // Starts the scanner; its result comes back through onActivityResult under
        // SCAN_QR_REQUEST_CODE.
        scanQrBtn.setOnClickListener(v -> {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setPrompt("Scan the QR code from your Skylark dashboard");
            integrator.setRequestCode(SCAN_QR_REQUEST_CODE);
            integrator.initiateScan();
        });
    }

    // ─── Permission handling ──────────────────────────────────────────────────

    /**
     * Set while a system permission dialog or settings screen is open, so that
     * returning from it does not show the missing-permission prompt.
     */
    private boolean openingPermissionSettings = false;

    /**
     * The permissions and grantResults arrays are not read; each branch checks the current grant
     * state again instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            openingPermissionSettings = false;
            // If notifications are granted but the slide was never bound, control falls through,
            // and the Snackbar is skipped too because it also needs the slide.
            if (isNotificationPermissionGranted()) {
                if (permissionSlideView != null) {
                    permissionSlideView.findViewById(R.id.grantPermissionBtn).setVisibility(View.GONE);
                    permissionSlideView.findViewById(R.id.permissionGrantedContainer).setVisibility(View.VISIBLE);
                    return;
                }
            }
            if (permissionSlideView != null) {
                Snackbar.make(permissionSlideView, "Notifications are disabled", Snackbar.LENGTH_LONG)
                        .setAction("Settings", v -> openNotificationSettings())
                        .show();
            }
            return;
        }
        if (requestCode == PERMISSION_REQUEST_CODE || requestCode == PHONE_PERMISSION_REQUEST_CODE) {
            openingPermissionSettings = false;
            // Only SMS permissions decide success here; phone state is checked separately below.
            boolean allGranted = Arrays.stream(AppConstants.smsPermissions)
                    .allMatch(p -> TextBeeUtils.isPermissionGranted(mContext, p));

            if (permissionSlideView != null) {
                Button grantPermissionBtn = permissionSlideView.findViewById(R.id.grantPermissionBtn);
                View permissionGrantedContainer = permissionSlideView.findViewById(R.id.permissionGrantedContainer);

                if (allGranted) {
                    boolean phoneStateGranted = TextBeeUtils.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE);
                    if (phoneStateGranted) {
                        // With phone access granted the SIM list can now be read, so the SIM slide
                        // is rebuilt.
                        refreshSimSlide();
                        if (!isNotificationPermissionGranted()) {
                            grantPermissionBtn.setText("Enable Notifications");
                            requestNotificationPermission();
                            return;
                        }
                        // The button fades out over 200 ms before the badge pops in, unlike the
                        // instant swap in the other paths.
                        grantPermissionBtn.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            grantPermissionBtn.setVisibility(View.GONE);
                            permissionGrantedContainer.setVisibility(View.VISIBLE);
                            permissionGrantedContainer.setScaleX(0f);
                            permissionGrantedContainer.setScaleY(0f);
                            permissionGrantedContainer.animate()
                                    .scaleX(1f).scaleY(1f)
                                    .setDuration(400)
                                    .setInterpolator(new OvershootInterpolator())
                                    .start();
                        }).start();
                    } else {
                        grantPermissionBtn.setText("Grant Phone / SIM Access");
                        // Phone access is requested automatically only after the SMS request (code
                        // 100); a denied phone request (code 102) just relabels the button, so a
                        // denial does not bring the dialog straight back.
                        if (requestCode == PERMISSION_REQUEST_CODE) {
                            requestPhonePermission();
                        }
                    }
                } else {
                    // Reached whenever any SMS permission is still missing, including after a
                    // phone request.
                    Snackbar.make(permissionSlideView, "Some permissions were denied. Please try again.", Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void requestPhonePermission() {
        // Marks the coming pause as caused by the system dialog, for onResume and onStop.
        openingPermissionSettings = true;
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                PHONE_PERMISSION_REQUEST_CODE
        );
    }

    private void requestSmsPermissions() {
        // Asks only for the SMS permissions still missing; when none are missing nothing happens
        // and the flag is left untouched.
        String[] permissionsToRequest = Arrays.stream(AppConstants.smsPermissions)
                .filter(p -> !TextBeeUtils.isPermissionGranted(this, p))
                .toArray(String[]::new);
        if (permissionsToRequest.length > 0) {
            openingPermissionSettings = true;
            ActivityCompat.requestPermissions(this, permissionsToRequest, PERMISSION_REQUEST_CODE);
        }
    }

    private void refreshSimSlide() {
        // Does nothing until the SIM slide has been bound.
        if (simSlideView == null) return;
        RadioGroup simGroup = simSlideView.findViewById(R.id.onboardingSimGroup);
        TextView noSimText = simSlideView.findViewById(R.id.noSimText);
        populateSimOptions(simGroup, noSimText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag absorbs exactly one resume: on return from a dialog or settings screen the
        // prompt is skipped and the flag is cleared.
        if (openingPermissionSettings) {
            // Back from a permission dialog or settings screen; skip the prompt once.
            openingPermissionSettings = false;
        } else if (!permissionPromptShownThisForeground && viewPager != null) {
            // The prompt is posted to run on a later main-thread turn. In secure setup the
            // once-per-foreground flag is still used up, but no dialog is shown.
            permissionPromptShownThisForeground = true;
            if (!secureSetup) viewPager.post(this::showMissingPermissionPrompt);
        }
        // Re-syncs the permission slide with the live grant state, since grants can change in
        // system settings while the app is away. The label names the first missing item, in the
        // order SMS, phone, notifications.
        if (permissionSlideView != null) {
            Button grantPermissionBtn = permissionSlideView.findViewById(R.id.grantPermissionBtn);
            boolean smsGranted = Arrays.stream(AppConstants.smsPermissions)
                    .allMatch(p -> TextBeeUtils.isPermissionGranted(this, p));
            boolean phoneGranted = TextBeeUtils.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE);
            boolean notificationsGranted = isNotificationPermissionGranted();
            if (smsGranted && phoneGranted && notificationsGranted) {
                grantPermissionBtn.setVisibility(View.GONE);
                permissionSlideView.findViewById(R.id.permissionGrantedContainer).setVisibility(View.VISIBLE);
            } else {
                grantPermissionBtn.setVisibility(View.VISIBLE);
                grantPermissionBtn.setText(!smsGranted ? "Grant SMS Permissions"
                        : (!phoneGranted ? "Grant Phone / SIM Access" : "Enable Notifications"));
            }
            // The SIM list is rebuilt on every such resume, so a SIM change made while away shows
            // up.
            if (smsGranted && phoneGranted) refreshSimSlide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Re-arm the missing-permission prompt unless a permission screen caused the stop.
        if (!openingPermissionSettings) permissionPromptShownThisForeground = false;
    }

    private void showMissingPermissionPrompt() {
        // The prompt runs from a posted task, so the activity may already be finishing by then.
        if (isFinishing()) return;
        boolean smsMissing = Arrays.stream(AppConstants.smsPermissions)
                .anyMatch(p -> !TextBeeUtils.isPermissionGranted(this, p));
        boolean phoneMissing = !TextBeeUtils.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE);
        boolean notificationsMissing = !isNotificationPermissionGranted();
        boolean batteryExempt = SetupRequirementsChecker.isBatteryOptimizationExempt(this);
        // Nothing is shown when every permission is granted and the app is exempt from battery
        // optimization.
        if (!smsMissing && !phoneMissing && !notificationsMissing && batteryExempt) return;
        // Example: SMS granted, phone and notifications missing, battery exempt gives a list of
        // "Phone / SIM" and "Notifications", and "Grant next" then asks for phone access only.
        StringBuilder message = new StringBuilder("The gateway needs access to:\n");
        if (smsMissing) message.append("• SMS\n");
        if (phoneMissing) message.append("• Phone / SIM\n");
        if (notificationsMissing) message.append("• Notifications\n");
        if (!batteryExempt) message.append("• Unrestricted battery use\n");
        message.append("\nGrant the next missing item now. You can also continue setup.");
        new MaterialAlertDialogBuilder(this)
                .setTitle("Permissions needed")
                .setMessage(message.toString())
                .setPositiveButton("Grant next", (dialog, which) -> {
                    // The missing flags were captured when the dialog was built and are not
                    // re-read on click.
                    if (smsMissing) {
                        requestSmsPermissions();
                    } else if (phoneMissing) {
                        requestPhonePermission();
                    } else if (notificationsMissing) {
                        requestNotificationPermission();
                    } else {
                        // Only the battery optimization exemption is left.
                        openingPermissionSettings = true;
                        // Opens the app's details page if the battery settings intent cannot be
                        // started.
                        try {
                            startActivity(SetupRequirementsChecker.buildBatterySettingsIntent(this));
                        } catch (Exception exception) {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())));
                        }
                    }
                })
                .setNegativeButton("Later", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Both parts must hold: the runtime permission, which exists only from Android 13 (API 33),
     * and the app-level notification switch, which the user can turn off on any version.
     */
    private boolean isNotificationPermissionGranted() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || TextBeeUtils.isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS))
                && NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private void requestNotificationPermission() {
        // The runtime dialog is used only on Android 13 or later while the permission is still
        // missing; otherwise, for example on Android 12 with notifications switched off, the
        // settings screen opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !TextBeeUtils.isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
            openingPermissionSettings = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE);
        } else {
            // No runtime request applies here; notifications can only be enabled in settings.
            openNotificationSettings();
        }
    }

    private void openNotificationSettings() {
        // The flag is set first so that returning from settings does not trigger the
        // missing-permission prompt.
        openingPermissionSettings = true;
        // The app notification settings screen needs the package extra; if starting it throws, the
        // generic app details page opens instead.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        try {
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        }
    }

    // ─── QR scan result ───────────────────────────────────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_QR_REQUEST_CODE) {
            // parseActivityResult gives null for unrelated results and null contents when the scan
            // is cancelled, and both cases are ignored.
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            if (result != null && result.getContents() != null) {
                // Put scanned code into the API key field
                if (connectSlideView != null) {
                    EditText apiKeyInput = connectSlideView.findViewById(R.id.onboardingApiKeyInput);
                    if (apiKeyInput != null) {
                        // The field receives the raw scanned text, while the stored key below is
                        // trimmed.
                        apiKeyInput.setText(result.getContents());
                    }
                    String scannedKey = result.getContents().trim();
                    if (!scannedKey.isEmpty()) {
                        // Saved right away; completeOnboarding later writes the trimmed field text
                        // over it if the field is not blank.
                        SharedPreferenceHelper.setSharedPreferenceString(mContext, "API_KEY", scannedKey);
                        Snackbar.make(connectSlideView, "QR code scanned — connecting…", Snackbar.LENGTH_SHORT).show();
                        // Auto-complete onboarding after a brief delay
                        connectSlideView.postDelayed(() -> completeOnboarding(), 600);
                    }
                }
            }
        }
    }

    // ─── Complete onboarding ──────────────────────────────────────────────────

    private void completeOnboarding() {
        // The guard makes repeated calls harmless, for example a tap on "Get started" during the
        // QR auto-complete delay.
        if (onboardingCompleted || isFinishing()) return;
        // Secure setup saves no connect fields; it goes to the server confirmation and leaves
        // onboardingCompleted for activateGateway to set.
        if (secureSetup) {
            confirmStartGateway();
            return;
        }
        // Set before the saves, so a second call arriving during completion is ignored.
        onboardingCompleted = true;
        try {
            // Save device name + API key from connect slide
            if (connectSlideView != null) {
                EditText apiKeyInput = connectSlideView.findViewById(R.id.onboardingApiKeyInput);
                EditText deviceNameInput = connectSlideView.findViewById(R.id.onboardingDeviceNameInput);
                String apiKey = apiKeyInput != null ? apiKeyInput.getText().toString().trim() : "";
                String deviceName = deviceNameInput != null ? deviceNameInput.getText().toString().trim() : "";
                // Blank fields do not overwrite stored values, so an empty key field keeps a key
                // saved earlier, for example by the QR scan.
                if (!apiKey.isEmpty()) {
                    SharedPreferenceHelper.setSharedPreferenceString(mContext, "API_KEY", apiKey);
                }
                if (!deviceName.isEmpty()) {
                    SharedPreferenceHelper.setSharedPreferenceString(mContext, "DEVICE_NAME", deviceName);
                }
            }

            // Written before main opens, so the next start takes the skip path in
            // continueOnCreate.
            SharedPreferenceHelper.setSharedPreferenceBoolean(mContext, "ONBOARDING_COMPLETED", true);
            // true tells MainActivity, through FROM_ONBOARDING, that the user arrived from this
            // flow.
            launchMain(true);
            return;
        } catch (Throwable t) {
            Log.e(TAG, "FATAL: completeOnboarding crashed", t);
            // Builds the toast text from the exception's class name and message.
            String msg = t.getClass().getSimpleName() + ": " + t.getMessage();
            Toast.makeText(getApplicationContext(),
                    "Skylark crash: " + msg,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void confirmStartGateway() {
        // Checks run in order: core requirements and notifications first, sending the user back to
        // the permission slide, then whether the stored SIM is still among the active
        // subscriptions.
        if (!SetupRequirementsChecker.coreRequirementsMet(this)
                || !isNotificationPermissionGranted()) {
            Snackbar.make(nextBtn, "Grant SMS, phone and notification access before starting.",
                    Snackbar.LENGTH_LONG).show();
            viewPager.setCurrentItem(0, true);
            return;
        }
        int selectedSim = SharedPreferenceHelper.getSharedPreferenceInt(
                this, "PREFERRED_SIM", -1);
        // With PREFERRED_SIM at -1 no subscription matches, so not having chosen a SIM also blocks
        // the start.
        boolean simStillPresent = TextBeeUtils.getAvailableSimSlots(this).stream()
                .anyMatch(sim -> sim.getSubscriptionId() == selectedSim);
        if (!simStillPresent) {
            Snackbar.make(nextBtn, "Choose an active SIM before starting the gateway.",
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        String account = SharedPreferenceHelper.getSharedPreferenceString(
                this, "GATEWAY_ACCOUNT", "your workspace");
        // The negative button has no listener, so "Not yet" just closes the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Start this phone’s gateway?")
                .setMessage("Connected to " + account + ". This phone will send requested SMS using your selected SIM. Your mobile operator’s charges apply.")
                .setNegativeButton("Not yet", null)
                .setPositiveButton("Start gateway", (d, w) -> activateGateway())
                .show();
    }

    private void activateGateway() {
        // This second guard ignores a repeat start while a request is in flight, and the disabled
        // button blocks further taps.
        if (onboardingCompleted) return;
        onboardingCompleted = true;
        nextBtn.setEnabled(false);
        String deviceId = SharedPreferenceHelper.getSharedPreferenceString(this, "DEVICE_ID", "");
        String apiKey = SharedPreferenceHelper.getSharedPreferenceString(this, "API_KEY", "");
        // The DTO carries the enable flag, the app version code and name, and a fresh SIM snapshot
        // stamped with the current epoch milliseconds.
        RegisterDeviceInputDTO activate = new RegisterDeviceInputDTO();
        activate.setEnabled(true);
        activate.setAppVersionCode(BuildConfig.VERSION_CODE);
        activate.setAppVersionName(BuildConfig.VERSION_NAME);
        SimInfoCollectionDTO simInfo = new SimInfoCollectionDTO();
        simInfo.setLastUpdated(System.currentTimeMillis());
        simInfo.setSims(TextBeeUtils.collectSimInfo(this));
        activate.setSimInfo(simInfo);
        // Retrofit's enqueue runs the call in the background and, on Android, delivers callbacks
        // on the main thread, so the views can be touched there.
        ApiManager.getApiService().updateDevice(deviceId, apiKey, activate).enqueue(new Callback<RegisterDeviceResponseDTO>() {
            @Override
            public void onResponse(Call<RegisterDeviceResponseDTO> call, Response<RegisterDeviceResponseDTO> response) {
                // A response that arrives after the activity has started closing is dropped.
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful()) {
                    // An unsuccessful response resets the guard and re-enables the button so the
                    // user can retry.
                    onboardingCompleted = false;
                    nextBtn.setEnabled(true);
                    Snackbar.make(nextBtn, "Could not start gateway. Check the connection and try again.", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Only a successful response enables the gateway locally, marks onboarding
                // complete, schedules the heartbeat alarm and sends an immediate heartbeat tagged
                // gateway_started before switching screens.
                SharedPreferenceHelper.setSharedPreferenceBoolean(OnboardingActivity.this, "GATEWAY_ENABLED", true);
                SharedPreferenceHelper.setSharedPreferenceBoolean(OnboardingActivity.this, "ONBOARDING_COMPLETED", true);
                HeartbeatAlarmReceiver.scheduleNextAlarm(OnboardingActivity.this);
                HeartbeatManager.triggerHeartbeat(OnboardingActivity.this, "gateway_started");
                // Passes FROM_ONBOARDING false here, unlike the normal completion path.
                launchMain();
            }
            @Override
            public void onFailure(Call<RegisterDeviceResponseDTO> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                onboardingCompleted = false;
                nextBtn.setEnabled(true);
                Snackbar.make(nextBtn, "You’re offline. Connect and try again.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void launchMain() { launchMain(false); }

    private void launchMain(boolean fromOnboarding) {
        // The finishing check prevents a second start; finish() takes onboarding off the back
        // stack, so Back from main does not return here.
        if (isFinishing()) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FROM_ONBOARDING", fromOnboarding);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    // ─── RecyclerView Adapter ─────────────────────────────────────────────────

    private class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.SlideViewHolder> {

        /**
         * The layout order fixes the slide positions used everywhere else: 0 permissions, 1 SIM, 2
         * connect. secureSetup is read when the adapter is built, after continueOnCreate has set
         * it.
         */
        private final int[] layouts = secureSetup
                ? new int[]{R.layout.slide_permissions, R.layout.slide_sim}
                : new int[]{R.layout.slide_permissions, R.layout.slide_sim, R.layout.slide_connect};

        @NonNull
        @Override
        public SlideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType equals the position (see getItemViewType), so each slide inflates its own
            // layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
            return new SlideViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SlideViewHolder holder, int position) {
            // Binding caches the slide view and wires its listeners; a rebind repeats that setup
            // on the bound view.
            switch (position) {
                case 0:
                    setupPermissionSlide(holder.itemView);
                    break;
                case 1:
                    setupSimSlide(holder.itemView);
                    break;
                case 2:
                    setupConnectSlide(holder.itemView);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return layouts.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every slide its own view type, so a holder is never
            // reused for a different slide.
            return position;
        }

        class SlideViewHolder extends RecyclerView.ViewHolder {
            SlideViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
