/*
 * Drives AccountAuthActivity against StandInServer through password sign-in, with its input
 * checks, security check, two-factor and email-confirmation steps, and through Google sign-in. The
 * AUTH_DESTINATION extra decides where a successful sign-in leads. WORKSPACE ends at
 * WebDashboardActivity with a handoff code, while GATEWAY ends at GatewayPairActivity, which pairs
 * the phone and opens forced setup. The helpers share the auth field: open builds the screen,
 * signIn fills it in and submits, and next waits for the screen to finish before reading the
 * intent it started.
 */
package com.selvotro.sms.activities;

import static com.selvotro.sms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvotro.sms.AppTest;
import com.selvotro.sms.R;
import com.selvotro.sms.TestSupport;
import com.selvotro.sms.helpers.SharedPreferenceHelper;
import com.selvotro.sms.stubs.CredentialPickerShadow;
import com.selvotro.sms.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The shadow's static chosenAccount decides what the credential picker returns: an email picks
 * that account, and null acts as a cancelled picker.
 */
@Config(shadows = CredentialPickerShadow.class)
public class AccountAuthActivityTest extends AppTest {
    private StandInServer server;
    private AccountAuthActivity auth;

    @Before
    public void setUp() throws Exception {
        // server() also installs the keystore replacement before handing back the shared server.
        server = TestSupport.server();
        // The server lives as long as the run; each test starts with the email still unconfirmed.
        server.account(StandInServer.NEW_EMAIL).emailConfirmed = false;
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready for
     * clicks.
     */
    private void open(String destination) {
        auth = Robolectric.buildActivity(AccountAuthActivity.class,
                new Intent().putExtra("AUTH_DESTINATION", destination)).setup().get();
    }

    private TextView view(int id) {
        return auth.findViewById(id);
    }

    private String status() {
        return view(R.id.authStatus).getText().toString();
    }

    /** The security check page hands its token to the app through the BooksiChallenge bridge. */
    private void passSecurityCheck() throws Exception {
        // The click starts AuthChallengeActivity for a result. Robolectric does not launch it, so
        // the test builds it from that same intent.
        view(R.id.authChallenge).performClick();
        ShadowActivity.IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
        AuthChallengeActivity challenge = Robolectric.buildActivity(AuthChallengeActivity.class, started.intent).setup().get();
        // The WebView is the second child of the content root's first child. A change to the
        // challenge screen's layout order breaks this lookup.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) challenge.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The bridge method is called by reflection, as the page's script would call it, with a
        // token value.
        Object bridge = shadowOf(web).getJavascriptInterface("BooksiChallenge");
        bridge.getClass().getMethod("complete", String.class).invoke(bridge, "turnstile-token");
        shadowOf(Looper.getMainLooper()).idle();
        // Completing the bridge must finish the challenge. Its result is then passed back to auth
        // by hand, as the system would.
        assertTrue(challenge.isFinishing());
        shadowOf(auth).receiveResult(started.intent, shadowOf(challenge).getResultCode(), shadowOf(challenge).getResultIntent());
    }

    private void signIn(String email, String password, boolean securityCheck) throws Exception {
        view(R.id.authEmail).setText(email);
        view(R.id.authPassword).setText(password);
        if (securityCheck) passSecurityCheck();
        // Capturing the status first lets the wait end on any new status or on finishing. A submit
        // that does neither times out after 15 seconds.
        String before = status();
        view(R.id.authSubmit).performClick();
        waitFor(() -> auth.isFinishing() || !status().equals(before));
    }

    private Intent next() throws Exception {
        // The started intent is read only after finishing, by which point the screen has launched
        // its next activity.
        waitFor(auth::isFinishing);
        return shadowOf(auth).getNextStartedActivity();
    }

    @Test
    public void passwordSignInOpensTheWorkspaceWithAHandoffCode() throws Exception {
        open("WORKSPACE");
        // In WORKSPACE mode the phone-pairing button stays hidden.
        assertEquals(View.GONE, auth.findViewById(R.id.authPair).getVisibility());
        signIn(StandInServer.OWNER_EMAIL, StandInServer.OWNER_PASSWORD, true);
        Intent dashboard = next();
        assertEquals(WebDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        String code = dashboard.getStringExtra("handoffCode");
        // The handoff code must be 43 characters drawn from letters, digits, underscore and
        // hyphen.
        assertTrue(code.matches("[A-Za-z0-9_-]{43}"));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(app, "WORKSPACE_SESSION", false));
        // The phone keeps only a workspace-session flag and stores no account session token.
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(app, "ACCOUNT_SESSION_TOKEN", ""));

        WebDashboardActivity web = Robolectric.buildActivity(WebDashboardActivity.class, dashboard).setup().get();
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The dashboard's page WebView, the first child here, must load the completion URL with
        // the same code it received.
        assertEquals("https://sms-gateway.example/mobile-auth/complete?code=" + code, shadowOf(page).getLastLoadedUrl());
        assertTrue(TestSupport.screen(web).contains("Workspace"));
    }

    @Test
    public void signInChecksInputAndShowsTheServersError() throws Exception {
        open("WORKSPACE");
        // The email format is checked before the security check, so the first bad input gets the
        // format message and the second gets the security-check message.
        signIn("not-an-email", "x", false);
        assertEquals("Enter a valid email address.", status());
        signIn(StandInServer.OWNER_EMAIL, "x", false);
        assertEquals("Complete the security check first.", status());

        // A wrong password shows the server's error without revealing the two-factor field.
        signIn(StandInServer.OWNER_EMAIL, "wrong", true);
        assertEquals("Invalid email or password.", status());
        assertEquals(View.GONE, view(R.id.authTwoFactor).getVisibility());

        // The first attempt for a two-factor account only reveals the code field and hides its
        // toggle. The second attempt, with the code filled in and a fresh security check, opens
        // the dashboard.
        signIn(StandInServer.SECURE_EMAIL, StandInServer.SECURE_PASSWORD, true);
        assertTrue(status().contains("two-factor"));
        assertEquals(View.VISIBLE, view(R.id.authTwoFactor).getVisibility());
        assertEquals(View.GONE, view(R.id.authShowTwoFactor).getVisibility());
        view(R.id.authTwoFactor).setText(StandInServer.SECURE_TWO_FACTOR_CODE);
        signIn(StandInServer.SECURE_EMAIL, StandInServer.SECURE_PASSWORD, true);
        assertEquals(WebDashboardActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void unconfirmedEmailIsConfirmedThenThePhoneIsPaired() throws Exception {
        open("GATEWAY");
        // An unconfirmed email does not finish sign-in and shows the code field and the verify
        // button instead.
        signIn(StandInServer.NEW_EMAIL, StandInServer.NEW_PASSWORD, true);
        assertEquals(View.VISIBLE, view(R.id.authEmailCode).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.authVerify).getVisibility());

        view(R.id.authEmailCode).setText("12345");
        view(R.id.authVerify).performClick();
        // A five-digit code is refused at once, with no wait. The wrong six-digit code below goes
        // to the server, so its message has to be waited for.
        assertEquals("Enter the six-digit email code.", status());
        view(R.id.authEmailCode).setText("000000");
        view(R.id.authVerify).performClick();
        waitFor(() -> status().equals("Invalid confirmation code."));

        view(R.id.authEmailCode).setText(StandInServer.NEW_EMAIL_CODE);
        view(R.id.authVerify).performClick();
        Intent pair = next();
        assertEquals(GatewayPairActivity.class.getName(), pair.getComponent().getClassName());

        // Built from the intent auth started, the pairing screen finishes without any input and
        // opens onboarding with FORCE_SETUP set.
        GatewayPairActivity pairing = Robolectric.buildActivity(GatewayPairActivity.class, pair).setup().get();
        waitFor(pairing::isFinishing);
        Intent setup = shadowOf(pairing).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("FORCE_SETUP", false));
        String deviceId = SharedPreferenceHelper.getSharedPreferenceString(app, "DEVICE_ID", "");
        // The server's device belongs to the new account, and the stored API_KEY equals the
        // credential the server issued.
        assertEquals("New Workspace", server.device(deviceId).accountName);
        assertEquals(server.device(deviceId).credential, SharedPreferenceHelper.getSharedPreferenceString(app, "API_KEY", ""));
    }

    @Test
    public void unconfirmedEmailIsConfirmedThenTheWorkspaceOpens() throws Exception {
        open("WORKSPACE");
        signIn(StandInServer.NEW_EMAIL, StandInServer.NEW_PASSWORD, true);
        assertEquals(View.VISIBLE, view(R.id.authEmailCode).getVisibility());
        view(R.id.authEmailCode).setText(StandInServer.NEW_EMAIL_CODE);
        view(R.id.authVerify).performClick();
        assertEquals(WebDashboardActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void googleSignInSignsInTheChosenAccount() throws Exception {
        open("WORKSPACE");
        // A Google account the server does not know gets an error, a null choice reads as a
        // cancelled picker, and the owner's account succeeds.
        CredentialPickerShadow.chosenAccount = "stranger@gmail.example";
        view(R.id.authGoogle).performClick();
        waitFor(() -> status().equals("No account uses this Google account."));

        CredentialPickerShadow.chosenAccount = null;
        view(R.id.authGoogle).performClick();
        waitFor(() -> status().startsWith("Google sign-in was cancelled"));

        CredentialPickerShadow.chosenAccount = StandInServer.OWNER_EMAIL;
        view(R.id.authGoogle).performClick();
        assertEquals(WebDashboardActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void recoveryAndPrivacyOpenInTheBrowser() {
        open("GATEWAY");
        // Both links must start a browser ACTION_VIEW intent with an https address.
        for (int id : new int[]{R.id.authRecovery, R.id.authPrivacy}) {
            auth.findViewById(id).performClick();
            Intent browser = shadowOf(auth).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getData().toString().startsWith("https://"));
        }
    }
}
