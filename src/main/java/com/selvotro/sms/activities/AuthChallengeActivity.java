/*
 * Shows one fixed challenge page in a WebView and passes a token from it back to the calling
 * activity. The page calls complete on the JavaScript bridge, and that call then moves to the UI
 * thread. There the token is accepted only if the WebView still shows the exact challenge URL. If
 * it is, the activity sets RESULT_OK with the token under turnstileToken and finishes. The
 * WebViewClient limits which pages and frames can load around that bridge.
 */
package com.selvotro.sms.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.selvotro.sms.R;

/** WebView host for the Cloudflare Turnstile challenge. */
public class AuthChallengeActivity extends AppCompatActivity {
	/**
	 * Used three ways: as the page to load, as the only top-level URL allowed, and as the source
	 * of the second allowed subframe host.
	 */
	private final String challengeUrl = "https://sms.gateway.example/mobile-auth/challenge";
	private WebView web;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setFitsSystemWindows(true);
		root.setBackgroundColor(getColor(R.color.background_primary));

		MaterialButton back = new MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle);
		back.setText("Back to sign in");
		back.setTextColor(getColor(R.color.text_primary));
		back.setAllCaps(false);
		back.setOnClickListener(v -> finish());
		root.addView(back);

		web = new WebView(this);
		web.setBackgroundColor(getColor(R.color.background_primary));
		root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		web.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void complete(String token) {
				runOnUiThread(() -> {
					// WebView methods such as getUrl must run on the UI thread, so the check runs
					// inside runOnUiThread. A call made while any other URL is showing is ignored
					// and the activity stays open. So is a null, empty or over-2048-character
					// token.
					if (!challengeUrl.equals(web.getUrl()) || token == null || token.isEmpty() || token.length() > 2048) return;
					Intent result = new Intent();
					result.putExtra("turnstileToken", token);
					setResult(RESULT_OK, result);
					finish();
				});
			}
		}, "BooksiChallenge");

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri target = request.getUrl();
				// Returning true blocks the load. A main-frame load passes only if its full string
				// equals challengeUrl, so the same host with another path or query is refused.
				if (request.isForMainFrame()) return !challengeUrl.equals(target.toString());
				if (!"https".equals(target.getScheme())) return true;
				// A subframe load must be https and on either the challenge host or challengeUrl's
				// own host. All others are blocked.
				return !"challenges.cloudflare.com".equals(target.getHost())
						&& !Uri.parse(challengeUrl).getHost().equals(target.getHost());
			}
		});
		web.loadUrl(challengeUrl);
	}

	@Override
	protected void onDestroy() {
		if (web != null) {
			// The bridge is removed before destroy so that no page can reach complete once
			// teardown begins.
			web.removeJavascriptInterface("BooksiChallenge");
			web.destroy();
		}
		super.onDestroy();
	}
}
