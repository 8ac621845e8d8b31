/*
 * Hosts the web workspace in a full-height WebView above the shared mode switcher. The page URL is
 * WEB_BASE_URL plus the path extra, with the handoffCode extra added as a code query parameter
 * when present. The WebView is created in onCreate and released in onDestroy.
 */
package com.selvotro.sms.activities;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.selvotro.sms.BuildConfig;
import com.selvotro.sms.R;
import com.selvotro.sms.helpers.AppNavigation;

/**
 * The web workspace in a WebView. The "path" extra picks the page (default "/"); a
 * "handoffCode" extra goes to the page as its code query parameter, to sign the workspace in.
 */
public class WebDashboardActivity extends AppCompatActivity {
	private WebView web;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getColor(R.color.background_primary));
		web = new WebView(this);
		web.setBackgroundColor(getColor(R.color.background_primary));
		root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(AppNavigation.switcher(this, true));
		setContentView(root);
		AppNavigation.insets(this, root);

		WebSettings settings = web.getSettings();
		// Scripts and DOM storage are on for the web app. File and content URLs stay blocked, and
		// HTTP resources are never loaded into an HTTPS page.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser.
		web.setWebViewClient(new WebViewClient());

		String path = getIntent().getStringExtra("path");
		// The path is appended as it stands, so it needs its own leading slash; for example, a
		// path of /settings loads WEB_BASE_URL followed by /settings.
		Uri.Builder url = Uri.parse(BuildConfig.WEB_BASE_URL + (path == null ? "/" : path)).buildUpon();
		String handoffCode = getIntent().getStringExtra("handoffCode");
		// appendQueryParameter percent-encodes the code, so any characters in it stay one
		// parameter value.
		if (handoffCode != null) url.appendQueryParameter("code", handoffCode);
		web.loadUrl(url.build().toString());
	}

	@Override
	protected void onDestroy() {
		// web is null if onCreate stopped before creating it; destroy releases the WebView's
		// resources before the activity goes.
		if (web != null) web.destroy();
		super.onDestroy();
	}
}
