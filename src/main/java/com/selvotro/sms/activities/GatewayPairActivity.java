/*
 * Pairs this phone with a workspace as an SMS gateway, using a pairing code. The code comes from a
 * scanned QR, from typed input or from the PAIR_CODE intent extra. Each source ends in pair. That
 * method normalizes and checks the code, refuses when a DEVICE_ID is already stored, and fetches
 * the FCM token. It then posts the device details to pairGateway. On a valid reply it stores the
 * credential, device id and account name, and leaves the gateway disabled and onboarding
 * incomplete. It then hands off to OnboardingActivity in forced-setup mode. The busy flag stops a
 * second attempt from starting while one is running.
 */
package com.selvotro.sms.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selvotro.sms.ApiManager;
import com.selvotro.sms.BuildConfig;
import com.selvotro.sms.R;
import com.selvotro.sms.dtos.GatewayPairResponseDTO;
import com.selvotro.sms.helpers.AppNavigation;
import com.selvotro.sms.helpers.SharedPreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class GatewayPairActivity extends AppCompatActivity {
	private TextView status;
	private MaterialButton scan, connect, owner;
	private EditText codeInput;
	/**
	 * True from the moment pair accepts a code until the token step fails or the network call
	 * returns. pair and the scan button both check it.
	 */
	private boolean busy;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getColor(R.color.background_primary));
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(24), dp(28), dp(24), dp(20));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.booksi_sms_logo);
		logo.setContentDescription("BookSI SMS");
		logo.setScaleType(ImageView.ScaleType.FIT_START);
		content.addView(logo, new LinearLayout.LayoutParams(dp(176), dp(44)));
		label(content, "Connect this phone", 28, true, 32);
		label(content, "Turn this phone into your SMS gateway. Scan a pairing code from your workspace, then choose the SIM and permissions.", 16, false, 12);
		label(content, "1  Open Workspace \u2192 Connect a phone\n2  Scan the QR code here\n3  Review and start your gateway", 15, false, 28);
		scan = button(content, "Scan pairing QR", true);
		// The scan result comes back through onActivityResult. The scanner does not open while a
		// pairing is running.
		scan.setOnClickListener(v -> { if (!busy) new IntentIntegrator(this).setPrompt("Scan a BookSI SMS pairing code").setDesiredBarcodeFormats("QR_CODE").initiateScan(); });
		TextView enterCode = label(content, "Enter a pairing code instead", 14, false, 16);
		codeInput = new EditText(this);
		codeInput.setHint("Pairing code");
		codeInput.setSingleLine(true);
		codeInput.setTextColor(getColor(R.color.text_primary));
		codeInput.setHintTextColor(getColor(R.color.text_secondary));
		codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		codeInput.setBackgroundResource(R.drawable.auth_input);
		codeInput.setPadding(dp(16), dp(12), dp(16), dp(12));
		codeInput.setVisibility(View.GONE);
		content.addView(codeInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
		connect = button(content, "Connect phone", false);
		connect.setVisibility(View.GONE);
		// Surrounding spaces are trimmed, so a pasted code with a trailing newline or space still
		// matches the 43-character pattern.
		connect.setOnClickListener(v -> pair(codeInput.getText().toString().trim()));
		// The manual entry field and its Connect button stay hidden until this link is tapped. The
		// link then hides itself.
		enterCode.setOnClickListener(v -> { codeInput.setVisibility(View.VISIBLE); connect.setVisibility(View.VISIBLE); enterCode.setVisibility(View.GONE); });
		status = label(content, "", 14, false, 12);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		owner = button(content, "Connect to my account", false);
		owner.setOnClickListener(v -> {
			Intent intent = new Intent(this, AccountAuthActivity.class);
			intent.putExtra(AppNavigation.DESTINATION, AppNavigation.GATEWAY);
			startActivity(intent);
			finish();
		});
		label(content, "Connecting never signs this phone into the workspace. SMS stays off until you start the gateway.", 13, false, 20);
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(AppNavigation.switcher(this, false));
		setContentView(root);
		AppNavigation.insets(this, root);
		AppNavigation.entrance(content);
		// The extra is removed right after it is read, so later reads of this intent no longer see
		// the code.
		String initialCode = getIntent().getStringExtra("PAIR_CODE");
		getIntent().removeExtra("PAIR_CODE");
		if (initialCode != null) pair(initialCode);
	}

	private int dp(int value) { return AppNavigation.dp(this, value); }
	private TextView label(LinearLayout parent, String value, int sp, boolean primary, int topDp) {
		TextView text = new TextView(this); text.setText(value); text.setTextSize(sp); text.setTextColor(getColor(primary ? R.color.text_primary : R.color.text_secondary)); if (primary) text.setTypeface(null, Typeface.BOLD);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(topDp); parent.addView(text, params); return text;
	}
	private MaterialButton button(LinearLayout parent, String value, boolean primary) {
		MaterialButton button = new MaterialButton(this, null, primary ? com.google.android.material.R.attr.materialButtonStyle : com.google.android.material.R.attr.materialButtonOutlinedStyle);
		button.setText(value); button.setAllCaps(false); button.setCornerRadius(dp(14));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)); params.topMargin = dp(18); parent.addView(button, params); return button;
	}
	/**
	 * Disables every action that could start pairing or leave the screen, including the account
	 * button.
	 */
	private void busy(boolean value) { busy = value; scan.setEnabled(!value); connect.setEnabled(!value); owner.setEnabled(!value); }

	private void pair(String raw) {
		if (busy) return;
		String code = raw.startsWith("booksi-sms://pair?") ? Uri.parse(raw).getQueryParameter("code") : raw;
		// Only exactly 43 characters from letters, digits, underscore and hyphen are accepted. A
		// 42-character code, or one that contains '+', shows the hint and sends nothing.
		if (code == null || !code.matches("[A-Za-z0-9_-]{43}")) { status.setText("Use a pairing code from Connect a phone in your workspace."); return; }
		// A stored DEVICE_ID means this phone is already paired, so no second pairing is tried.
		if (!SharedPreferenceHelper.getSharedPreferenceString(this, "DEVICE_ID", "").isEmpty()) { status.setText("This phone is already connected."); return; }
		busy(true); status.setText("Connecting securely\u2026");
		// This listener is not scoped to the activity, so busy(false) still runs if the activity
		// stops before the FCM token arrives. Once the screen is gone, no request is sent.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(token -> {
			if (isFinishing() || isDestroyed()) return;
			// On failure the buttons come back so the user can retry with the same code.
			if (!token.isSuccessful()) { busy(false); status.setText("Could not prepare notifications. Check your connection and try again."); return; }
			// The display name joins brand and model with a space. For example, brand X and model
			// Y give "X Y". The FCM token is sent so the server can reach this phone.
			Map<String, String> body = new HashMap<>(); body.put("code", code); body.put("name", Build.BRAND + " " + Build.MODEL); body.put("brand", Build.BRAND); body.put("manufacturer", Build.MANUFACTURER); body.put("model", Build.MODEL); body.put("buildId", Build.ID); body.put("os", "Android"); body.put("osVersion", Build.VERSION.RELEASE); body.put("appVersionName", BuildConfig.VERSION_NAME); body.put("fcmToken", token.getResult());
			ApiManager.getApiService().pairGateway(body).enqueue(new Callback<GatewayPairResponseDTO>() {
				public void onResponse(Call<GatewayPairResponseDTO> call, Response<GatewayPairResponseDTO> response) {
					// busy is cleared before the reply is checked, so every later outcome leaves
					// the buttons usable again.
					if (isFinishing() || isDestroyed()) return; busy(false);
					// Success needs a 2xx reply with a deviceId and a credential made of dvc_
					// followed by 43 URL-safe characters. accountName is not checked. The message
					// tells a malformed 2xx body with data apart from an HTTP error, a missing
					// body or missing data.
					if (!response.isSuccessful() || response.body() == null || response.body().data == null || response.body().data.deviceId == null || response.body().data.credential == null || !response.body().data.credential.matches("dvc_[A-Za-z0-9_-]{43}")) { status.setText(response.isSuccessful() && response.body() != null && response.body().data != null ? "Invalid pairing response. Please try again." : "Pairing failed or the code expired. Generate a new code in your workspace."); return; }
					try {
						// The gateway is stored as disabled and onboarding as not completed, so
						// SMS stays off until setup finishes. A RuntimeException from storage
						// stops the hand-off.
						SharedPreferenceHelper.setSharedPreferenceBoolean(GatewayPairActivity.this, "ONBOARDING_COMPLETED", false); SharedPreferenceHelper.setSharedPreferenceString(GatewayPairActivity.this, "API_KEY", response.body().data.credential); SharedPreferenceHelper.setSharedPreferenceString(GatewayPairActivity.this, "DEVICE_ID", response.body().data.deviceId); SharedPreferenceHelper.setSharedPreferenceString(GatewayPairActivity.this, "GATEWAY_ACCOUNT", response.body().data.accountName); SharedPreferenceHelper.setSharedPreferenceBoolean(GatewayPairActivity.this, "GATEWAY_ENABLED", false);
					} catch (RuntimeException error) { status.setText("Secure storage unavailable. Pairing could not be saved."); return; }
					// FORCE_SETUP is passed to OnboardingActivity. This screen finishes, so Back
					// does not return to pairing.
					Intent gateway = new Intent(GatewayPairActivity.this, OnboardingActivity.class); gateway.putExtra("FORCE_SETUP", true); startActivity(gateway); finish();
				}
				// Network failure only restores the buttons and shows a message. Nothing is
				// stored.
				public void onFailure(Call<GatewayPairResponseDTO> call, Throwable error) { if (isFinishing() || isDestroyed()) return; busy(false); status.setText("Connection interrupted. Check your connection and generate a new code if needed."); }
			});
		});
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for results that did not come from the scanner.
		// getContents is null when the scan is cancelled. In both cases nothing happens.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null && result.getContents() != null) pair(result.getContents());
	}
}
