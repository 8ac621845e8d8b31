/*
 * Signs a user in by email and password, gated by a token from a security-check activity, or by a
 * Google credential that Firebase turns into an ID token for the backend. Both paths end in
 * authCallback, which keeps the session token and account id. It then either requests a pairing
 * code for this phone or requests a dashboard handoff code. If either request returns 403,
 * email-code entry appears, and verifyEmailCode reruns the same branch. The busy flag, changed
 * through setBusy, blocks overlapping requests. At runtime the screen moves its content into a
 * ScrollView, adds a navigation switcher, and picks a denser layout tier when vertical space
 * shrinks.
 */
package com.selvotro.sms.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.selvotro.sms.ApiManager;
import com.selvotro.sms.R;
import com.selvotro.sms.dtos.AccountAuthResponseDTO;
import com.selvotro.sms.dtos.MobileHandoffResponseDTO;
import com.selvotro.sms.dtos.SMSForwardResponseDTO;
import com.selvotro.sms.helpers.AppNavigation;
import com.selvotro.sms.helpers.SharedPreferenceHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountAuthActivity extends AppCompatActivity {
    /**
     * Request code that ties the security-check activity's result to the branch in
     * onActivityResult.
     */
    private static final int CHALLENGE_REQUEST = 402;

    /**
     * True unless the launch intent's destination extra equals AppNavigation.GATEWAY, so a missing
     * extra also gives true. It picks the dashboard handoff over phone pairing after sign-in, and
     * it hides the pair link.
     */
    private boolean webOnlyAuth = false;

    private EditText email;
    private EditText password;
    private EditText twoFactor;
    private EditText emailCode;

    private TextView heading;
    private TextView status;
    private Button submit;
    private Button google;
    private Button challenge;
    private Button verify;

    /**
     * Guards against overlapping network calls; change it only through setBusy so the buttons stay
     * in step with it.
     */
    private boolean busy = false;
    /**
     * Empty means no security check has passed. It never holds null, because onActivityResult maps
     * null to "". passwordSignIn clears it as each login is sent, so every attempt needs a new
     * check.
     */
    private String challengeToken = "";
    /**
     * Bearer token from the last successful login, kept for pairing, handoff and email
     * verification. It is set to null once a code is obtained and on destroy, and null makes those
     * three methods return early.
     */
    private String sessionToken;
    /**
     * Taken from data.user._id and left null when the response has no user; verifyEmailCode cannot
     * proceed without it.
     */
    private String accountId;
    /**
     * Starts at -1 so the first positive measurement always differs from it and applies a tier.
     */
    private int authLayoutTier = -1;
    /**
     * One signal for this activity's Google credential request; onDestroy cancels it so a pending
     * request does not outlive the screen.
     */
    private final CancellationSignal googleCancellation = new CancellationSignal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webOnlyAuth = !AppNavigation.GATEWAY.equals(getIntent().getStringExtra(AppNavigation.DESTINATION));
        setContentView(R.layout.activity_account_auth);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        // Bottom padding takes the larger of the navigation bar and keyboard insets, which keeps
        // the form above the keyboard. For example, a bar of 48 px and a keyboard of 820 px give
        // 820 px.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.authRoot), (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            return insets;
        });

        email = findViewById(R.id.authEmail);
        password = findViewById(R.id.authPassword);
        twoFactor = findViewById(R.id.authTwoFactor);
        emailCode = findViewById(R.id.authEmailCode);
        heading = findViewById(R.id.authHeading);
        status = findViewById(R.id.authStatus);
        submit = findViewById(R.id.authSubmit);
        google = findViewById(R.id.authGoogle);
        challenge = findViewById(R.id.authChallenge);
        verify = findViewById(R.id.authVerify);

        submit.setOnClickListener(v -> passwordSignIn());
        google.setOnClickListener(v -> googleSignIn());
        // The link reveals the optional two-factor field and then hides itself; fail does the same
        // when the server mentions two-factor.
        findViewById(R.id.authShowTwoFactor).setOnClickListener(v -> {
            twoFactor.setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);
            twoFactor.requestFocus();
        });
        // The token comes back through onActivityResult under CHALLENGE_REQUEST.
        challenge.setOnClickListener(v -> startActivityForResult(new Intent(this, AuthChallengeActivity.class), CHALLENGE_REQUEST));
        verify.setOnClickListener(v -> verifyEmailCode());
        findViewById(R.id.authPair).setOnClickListener(v -> {
            startActivity(new Intent(this, GatewayPairActivity.class));
            finish();
        });
        if (webOnlyAuth) findViewById(R.id.authPair).setVisibility(View.GONE);
        LinearLayout authRoot = findViewById(R.id.authRoot);
        LinearLayout authContent = findViewById(R.id.authContent);
        // authContent must be detached before the ScrollView takes it, because a view can have
        // only one parent. It gets FrameLayout params because ScrollView lays out children as a
        // FrameLayout.
        authRoot.removeView(authContent);
        ScrollView authScroll = new ScrollView(this);
        // With fillViewport, content shorter than the screen is stretched to the viewport height
        // rather than left short.
        authScroll.setFillViewport(true);
        authScroll.setClipToPadding(false);
        authContent.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        authScroll.addView(authContent);

        LinearLayout authSwitcher = AppNavigation.switcher(this, webOnlyAuth);
        authSwitcher.setPadding(AppNavigation.dp(this, 12), 0, AppNavigation.dp(this, 12), 0);
        // Each switcher tab gets a fixed 40dp height, and MaterialButton's default top and bottom
        // insets are zeroed so the visible button fills that height. The cast assumes every child
        // carries LinearLayout params.
        for (int i = 0; i < authSwitcher.getChildCount(); i++) {
            View child = authSwitcher.getChildAt(i);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) child.getLayoutParams();
            p.height = AppNavigation.dp(this, 40);
            child.setLayoutParams(p);
            if (child instanceof MaterialButton) {
                MaterialButton tab = (MaterialButton) child;
                tab.setMinHeight(AppNavigation.dp(this, 40));
                tab.setInsetTop(0);
                tab.setInsetBottom(0);
            }
        }
        // The switcher sits at index 0 with a fixed 44dp. The scroll view at index 1 has height 0
        // and weight 1, so it takes all remaining height.
        authRoot.addView(authSwitcher, 0,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppNavigation.dp(this, 44)));
        authRoot.addView(authScroll, 1,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The available height excludes the padding, which includes the keyboard inset, and then
        // the switcher height. For example, 1900 px available, a 132 px switcher and density 3
        // give 1768/3 = 589 dp, which is tier 1. Work runs only when the tier changes, so opening
        // the keyboard can switch tiers.
        authRoot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int available = b - t - v.getPaddingTop() - v.getPaddingBottom();
            if (available > 0) {
                float density = getResources().getDisplayMetrics().density;
                int compactHeight = available - authSwitcher.getMeasuredHeight();
                int availableDp = (int) (Math.max(0, compactHeight) / density);
                // Less vertical space selects a denser layout tier.
                int nextTier = availableDp < 560 ? 2 : (availableDp < 720 ? 1 : 0);
                if (nextTier != authLayoutTier) {
                    authLayoutTier = nextTier;
                    // Tier 1 or 2 uses the compact sizes and tier 0 the regular ones. Going from
                    // tier 2 back to tier 1 resets everything through this call and the text sizes
                    // below.
                    applyCompactLayout(nextTier > 0);
                    email.setTextSize(nextTier >= 2 ? 14f : 16f);
                    password.setTextSize(nextTier >= 2 ? 14f : 16f);
                    twoFactor.setTextSize(nextTier >= 2 ? 14f : 16f);
                    // Tier 2 first applies the compact values above and then overrides most of
                    // them, so the order of these calls matters.
                    if (nextTier >= 2) applyExtraCompactLayout();
                }
            }
        });

        findViewById(R.id.authRecovery).setOnClickListener(v -> openLink("https://sms.portal.example/reset-password"));
        findViewById(R.id.authPrivacy).setOnClickListener(v -> openLink("https://portal.example/legal/privacy"));
    }

    /**
     * Sets heights, brand size, text sizes and spacing for tier 1 (compact) or tier 0. It depends
     * on authContent's child order: child 0 is the brand view, and child 4 is a LinearLayout whose
     * child 1 is a TextView. Reordering the layout breaks these index lookups and casts.
     */
    private void applyCompactLayout(boolean compact) {
        LinearLayout content = findViewById(R.id.authContent);
        int horizontal = AppNavigation.dp(this, 20);
        content.setPadding(horizontal, 0, horizontal, 0);

        // Sizes are in dp and converted to pixels through AppNavigation.dp; for example, a compact
        // input is 48dp, which is 144 px at density 3.
        int buttonHeight = compact ? 44 : 48;
        int inputHeight = compact ? 48 : 52;
        int submitHeight = compact ? 48 : 50;
        int linkHeight = compact ? 32 : 36;
        int inputPx = AppNavigation.dp(this, inputHeight);
        int buttonPx = AppNavigation.dp(this, buttonHeight);
        int submitPx = AppNavigation.dp(this, submitHeight);
        int linkPx = AppNavigation.dp(this, linkHeight);

        setViewHeight(findViewById(R.id.authGoogle), buttonPx);
        setViewHeight(email, inputPx);
        setViewHeight(password, inputPx);
        setViewHeight(twoFactor, inputPx);
        setViewHeight(findViewById(R.id.authChallenge), buttonPx);
        setViewHeight(submit, submitPx);
        setViewHeight(findViewById(R.id.authShowTwoFactor), linkPx);
        setViewHeight(findViewById(R.id.authRecovery), linkPx);
        setViewHeight(findViewById(R.id.authPair), linkPx);
        setViewHeight(findViewById(R.id.authPrivacy), AppNavigation.dp(this, compact ? 28 : 32));
        setViewHeight(findViewById(R.id.authEmailCode), inputPx);
        setViewHeight(verify, buttonPx);

        View brand = content.getChildAt(0);
        ViewGroup.LayoutParams brandParams = brand.getLayoutParams();
        brandParams.width = AppNavigation.dp(this, compact ? 112 : 124);
        brandParams.height = AppNavigation.dp(this, compact ? 24 : 27);
        brand.setLayoutParams(brandParams);

        heading.setTextSize(compact ? 20f : 22f);
        ((TextView) findViewById(R.id.authSubtitle)).setTextSize(compact ? 11f : 12f);
        // Index-based lookup of the row holding the privacy text; see the child-order rule for
        // this method.
        LinearLayout accountRow = (LinearLayout) content.getChildAt(4);
        TextView privacy = (TextView) accountRow.getChildAt(1);
        privacy.setPadding(privacy.getPaddingLeft(), AppNavigation.dp(this, compact ? 2 : 10),
                privacy.getPaddingRight(), AppNavigation.dp(this, compact ? 2 : 10));
        LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) status.getLayoutParams();
        // Sets both vertical margins to the same value, 4dp compact or 8dp regular.
        // applyExtraCompactLayout leaves them alone, so tier 2 keeps 4dp.
        statusParams.topMargin = statusParams.bottomMargin = AppNavigation.dp(this, compact ? 4 : 8);
        status.setLayoutParams(statusParams);
    }

    /**
     * Applied only after applyCompactLayout(true), so it overrides values and does not reset them.
     * It uses the same child indexes for the brand and privacy views.
     */
    private void applyExtraCompactLayout() {
        LinearLayout content = findViewById(R.id.authContent);
        int horizontal = AppNavigation.dp(this, 16);
        content.setPadding(horizontal, 0, horizontal, 0);

        setViewHeight(findViewById(R.id.authGoogle), AppNavigation.dp(this, 44));
        setViewHeight(email, AppNavigation.dp(this, 48));
        setViewHeight(password, AppNavigation.dp(this, 48));
        setViewHeight(twoFactor, AppNavigation.dp(this, 48));
        setViewHeight(findViewById(R.id.authChallenge), AppNavigation.dp(this, 44));
        setViewHeight(submit, AppNavigation.dp(this, 48));
        setViewHeight(findViewById(R.id.authShowTwoFactor), AppNavigation.dp(this, 28));
        setViewHeight(findViewById(R.id.authRecovery), AppNavigation.dp(this, 28));
        setViewHeight(findViewById(R.id.authPair), AppNavigation.dp(this, 28));
        setViewHeight(findViewById(R.id.authPrivacy), AppNavigation.dp(this, 24));
        setViewHeight(findViewById(R.id.authEmailCode), AppNavigation.dp(this, 48));
        setViewHeight(verify, AppNavigation.dp(this, 44));
        email.setTextSize(14f);
        password.setTextSize(14f);
        twoFactor.setTextSize(14f);

        View brand = content.getChildAt(0);
        ViewGroup.LayoutParams brandParams = brand.getLayoutParams();
        brandParams.width = AppNavigation.dp(this, 96);
        brandParams.height = AppNavigation.dp(this, 21);
        brand.setLayoutParams(brandParams);
        heading.setTextSize(18f);
        ((TextView) findViewById(R.id.authSubtitle)).setTextSize(10f);
        LinearLayout accountRow = (LinearLayout) content.getChildAt(4);
        TextView privacy = (TextView) accountRow.getChildAt(1);
        privacy.setPadding(privacy.getPaddingLeft(), AppNavigation.dp(this, 1),
                privacy.getPaddingRight(), AppNavigation.dp(this, 1));
    }

    /**
     * Skips views without layout params and heights that already match. Every setLayoutParams call
     * requests a new layout, and this runs from inside a layout-change listener.
     */
    private void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p != null && p.height != height) {
            p.height = height;
            view.setLayoutParams(p);
        }
    }

    /**
     * Validation runs in order: trimmed email against the platform email pattern, then the
     * untrimmed password being non-empty, then a completed security check. The two-factor code is
     * sent even when blank.
     */
    private void passwordSignIn() {
        if (busy) return;
        if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
            showStatus("Enter a valid email address.");
            return;
        }
        String value = password.getText().toString();
        if (value.isEmpty()) {
            showStatus("Enter your password.");
            return;
        }
        if (challengeToken.isEmpty()) {
            showStatus("Complete the security check first.");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("email", email.getText().toString().trim());
        body.put("password", value);
        body.put("turnstileToken", challengeToken);
        body.put("twoFactorCode", twoFactor.getText().toString().trim());
        setBusy(true);
        // The token is cleared before the response arrives, so a failed attempt needs a new
        // security check.
        challengeToken = "";
        authCallback(ApiManager.getApiService().login(body));
    }

    /**
     * Shared by password and Google login. Success needs a response body with data and an
     * accessToken. After that, the account id and the launch mode decide the next request.
     * Responses that arrive after the activity is finishing are ignored.
     */
    private void authCallback(Call<AccountAuthResponseDTO> call) {
        call.enqueue(new Callback<AccountAuthResponseDTO>() {
            @Override
            public void onResponse(Call<AccountAuthResponseDTO> call, Response<AccountAuthResponseDTO> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && response.body().data != null && response.body().data.accessToken != null) {
                    sessionToken = response.body().data.accessToken;
                    accountId = response.body().data.user == null ? null : response.body().data.user._id;
                    // Only the password field is cleared; the email stays so a follow-up step can
                    // reuse it.
                    password.setText("");
                    if (webOnlyAuth) {
                        openDashboardWithHandoff();
                    } else {
                        connectPhone();
                    }
                } else {
                    fail(readError(response));
                }
            }

            @Override
            public void onFailure(Call<AccountAuthResponseDTO> call, Throwable t) {
                fail("Unable to connect. Please try again.");
            }
        });
    }

    /**
     * Requests a pairing code with the session token. A 403 reveals the email-code inputs and
     * keeps sessionToken, so verifyEmailCode can call this again. A code is passed to
     * GatewayPairActivity as PAIR_CODE, and this screen finishes.
     */
    private void connectPhone() {
        if (sessionToken == null) return;
        setBusy(true);
        ApiManager.getApiService().createPairingCode("Bearer " + sessionToken).enqueue(new Callback<MobileHandoffResponseDTO>() {
            @Override
            public void onResponse(Call<MobileHandoffResponseDTO> call, Response<MobileHandoffResponseDTO> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.code() == 403) {
                    setBusy(false);
                    verify.setVisibility(View.VISIBLE);
                    emailCode.setVisibility(View.VISIBLE);
                    showStatus("Enter the six-digit confirmation code sent to your email.");
                    return;
                }
                // The code is null when the status is not 2xx or any level of the body is missing,
                // and that case goes to readError.
                String code = response.isSuccessful() && response.body() != null && response.body().data != null ? response.body().data.code : null;
                if (code == null) {
                    fail(readError(response));
                    return;
                }
                // The token is dropped once the pairing code exists; the pairing screen gets only
                // the code.
                sessionToken = null;
                Intent intent = new Intent(AccountAuthActivity.this, GatewayPairActivity.class);
                intent.putExtra("PAIR_CODE", code);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<MobileHandoffResponseDTO> call, Throwable t) {
                fail("Unable to connect this phone. Please try again.");
            }
        });
    }

    /**
     * Needs a session token, an account id and exactly six ASCII digits after trimming: "123456"
     * passes, while "12345" and "12 3456" fail. On success it reruns whichever step returned 403,
     * and busy stays set because that step sets it again.
     */
    private void verifyEmailCode() {
        if (sessionToken == null || accountId == null || busy) return;
        String value = emailCode.getText().toString().trim();
        if (!value.matches("[0-9]{6}")) {
            showStatus("Enter the six-digit email code.");
            return;
        }
        setBusy(true);
        Map<String, String> body = new HashMap<>();
        body.put("userId", accountId);
        body.put("verificationCode", value);
        ApiManager.getApiService().verifyAccountEmail(body).enqueue(new Callback<SMSForwardResponseDTO>() {
            @Override
            public void onResponse(Call<SMSForwardResponseDTO> call, Response<SMSForwardResponseDTO> response) {
                if (!response.isSuccessful()) {
                    fail(readError(response));
                } else if (webOnlyAuth) {
                    openDashboardWithHandoff();
                } else {
                    connectPhone();
                }
            }

            @Override
            public void onFailure(Call<SMSForwardResponseDTO> call, Throwable t) {
                fail("Unable to verify your code. Please try again.");
            }
        });
    }

    /**
     * Stores the session token under ACCOUNT_SESSION_TOKEN before asking for a handoff code. It is
     * removed only after a code arrives, so a failed request leaves it stored.
     */
    private void openDashboardWithHandoff() {
        if (sessionToken == null) return;
        setBusy(true);
        SharedPreferenceHelper.setSharedPreferenceString(this, "ACCOUNT_SESSION_TOKEN", sessionToken);
        ApiManager.getApiService().createMobileHandoff("Bearer " + sessionToken)
                .enqueue(new Callback<MobileHandoffResponseDTO>() {
                    @Override
                    public void onResponse(Call<MobileHandoffResponseDTO> call, Response<MobileHandoffResponseDTO> response) {
                        if (isFinishing() || isDestroyed()) return;
                        // As in connectPhone, a 403 asks for the email confirmation code first.
                        if (response.code() == 403) {
                            setBusy(false);
                            verify.setVisibility(View.VISIBLE);
                            emailCode.setVisibility(View.VISIBLE);
                            showStatus("Enter the six-digit confirmation code sent to your email.");
                            return;
                        }
                        String code = response.isSuccessful() && response.body() != null && response.body().data != null
                                ? response.body().data.code : null;
                        if (code == null) {
                            fail("Unable to open your dashboard. Please try again.");
                            return;
                        }
                        // Marks a workspace session, then opens the dashboard at
                        // /mobile-auth/complete with the one-time code; the dashboard completes
                        // sign-in with that code.
                        SharedPreferenceHelper.setSharedPreferenceBoolean(AccountAuthActivity.this, "WORKSPACE_SESSION", true);
                        SharedPreferenceHelper.clearSharedPreference(AccountAuthActivity.this, "ACCOUNT_SESSION_TOKEN");
                        sessionToken = null;
                        Intent intent = new Intent(AccountAuthActivity.this, WebDashboardActivity.class);
                        intent.putExtra("path", "/mobile-auth/complete");
                        intent.putExtra("handoffCode", code);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<MobileHandoffResponseDTO> call, Throwable t) {
                        fail("Unable to open your dashboard. Please try again.");
                    }
                });
    }

    /**
     * The client id is looked up by resource name at runtime; getIdentifier returns 0 when no such
     * string exists. The request offers all accounts, not only ones already used, and never
     * auto-selects. The callback runs on the main executor.
     */
    private void googleSignIn() {
        if (busy) return;
        int id = getResources().getIdentifier("default_web_client_id", "string", getPackageName());
        if (id == 0) {
            showStatus("Google sign-in configuration is missing.");
            return;
        }
        setBusy(true);
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setServerClientId(getString(id))
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        CredentialManager.create(this).getCredentialAsync(this, request, googleCancellation, ContextCompat.getMainExecutor(this),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        try {
                            // Only a CustomCredential whose type is the Google ID token type is
                            // accepted; anything else ends the attempt.
                            if (!(result.getCredential() instanceof CustomCredential) ||
                                    !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(result.getCredential().getType())) {
                                fail("Choose a Google account to continue.");
                                return;
                            }
                            GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
                            FirebaseAuth auth = FirebaseAuth.getInstance();
                            // The Google ID token signs in to Firebase. Then a fresh Firebase ID
                            // token is forced with getIdToken(true), and that token goes to the
                            // backend. Firebase is signed out on both the failure and token paths,
                            // so only the backend session remains.
                            auth.signInWithCredential(GoogleAuthProvider.getCredential(credential.getIdToken(), null))
                                    .addOnCompleteListener(AccountAuthActivity.this, signInTask -> {
                                        if (!signInTask.isSuccessful() || auth.getCurrentUser() == null) {
                                            auth.signOut();
                                            fail("Google sign-in failed. Please try again.");
                                            return;
                                        }
                                        auth.getCurrentUser().getIdToken(true)
                                                .addOnCompleteListener(AccountAuthActivity.this, tokenTask -> {
                                                    auth.signOut();
                                                    if (!tokenTask.isSuccessful() || tokenTask.getResult() == null || tokenTask.getResult().getToken() == null) {
                                                        fail("Google sign-in could not be verified.");
                                                        return;
                                                    }
                                                    Map<String, String> body = new HashMap<>();
                                                    body.put("idToken", tokenTask.getResult().getToken());
                                                    body.put("twoFactorCode", twoFactor.getText().toString().trim());
                                                    authCallback(ApiManager.getApiService().googleLogin(body));
                                                });
                                    });
                        } catch (Exception e) {
                            fail("Google sign-in failed. Please try again.");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        fail("Google sign-in was cancelled or unavailable. You can use email instead.");
                    }
                });
    }

    /**
     * Reads the "error" field from a JSON error body. A null body, non-JSON text or a blank field
     * falls back to the generic message. string() consumes the body, so call this once per
     * response.
     */
    private String readError(Response<?> response) {
        try {
            String message = new JSONObject(response.errorBody().string()).optString("error", "");
            if (!message.isEmpty()) return message;
        } catch (Exception ignored) {
        }
        return "Unable to sign in. Please check your details and try again.";
    }

    /**
     * A null or empty message hides the status line instead of showing a blank one.
     */
    private void showStatus(String message) {
        status.setText(message);
        status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Ignored once the activity is finishing. Otherwise it clears busy, shows the message and
     * reveals the two-factor field when the text contains "two-factor" in any letter case, so
     * server wording drives that field.
     */
    private void fail(String message) {
        if (isFinishing() || isDestroyed()) return;
        setBusy(false);
        showStatus(message);
        if (message.toLowerCase(Locale.ROOT).contains("two-factor")) {
            twoFactor.setVisibility(View.VISIBLE);
            findViewById(R.id.authShowTwoFactor).setVisibility(View.GONE);
        }
    }

    /**
     * Toggles only the four action buttons; text fields and link views stay usable while a request
     * is running.
     */
    private void setBusy(boolean value) {
        busy = value;
        submit.setEnabled(!value);
        google.setEnabled(!value);
        challenge.setEnabled(!value);
        verify.setEnabled(!value);
    }

    /**
     * Opens onboarding and finishes this screen, so back navigation does not return here.
     */
    private void continueSetup() {
        startActivity(new Intent(this, OnboardingActivity.class));
        finish();
    }

    /**
     * Catches the failure thrown when no activity can handle the view intent, and shows it as
     * status text.
     */
    private void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showStatus("Install a browser to open this page.");
        }
    }

    /**
     * Only an OK result with data updates the token. A cancelled check leaves any earlier token in
     * place, and a missing extra becomes "".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHALLENGE_REQUEST && resultCode == RESULT_OK && data != null) {
            challengeToken = data.getStringExtra("turnstileToken");
            if (challengeToken == null) challengeToken = "";
            showStatus("Security check completed.");
            challenge.setText("Security check completed");
        }
    }

    /**
     * Cancels a pending Google request, drops the in-memory session token and signs Firebase out.
     */
    @Override
    protected void onDestroy() {
        googleCancellation.cancel();
        sessionToken = null;
        FirebaseAuth.getInstance().signOut();
        super.onDestroy();
    }
}
