/*
 * Builds the phone-mode home screen in code, with no layout file: a scrolling column with the logo
 * and status lines, above the shared mode switcher. Every value is read from saved settings once
 * in onCreate. The screen therefore shows what was stored when it opened and is not updated while
 * it stays open.
 */
package com.selvotro.sms.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvotro.sms.R;
import com.selvotro.sms.helpers.AppNavigation;
import com.selvotro.sms.helpers.SharedPreferenceHelper;

/**
 * Phone-mode home: the account and device this phone is connected as, and whether its gateway
 * is on.
 */
public final class MainActivity extends AppCompatActivity {
	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.background_primary));
		// fillViewport stretches the column to the scroll view's height when its content is
		// shorter than the screen.
		ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24), dp(28), dp(24), dp(20));
		ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.booksi_sms_logo); logo.setScaleType(ImageView.ScaleType.FIT_START); logo.setContentDescription("BookSI SMS"); content.addView(logo, new LinearLayout.LayoutParams(dp(176), dp(44)));
		text(content, "This phone\u2019s gateway", 28, true, 32);
		// The defaults keep the lines readable before pairing: a generic workspace name and an
		// empty device id.
		text(content, "Connected to " + SharedPreferenceHelper.getSharedPreferenceString(this, "GATEWAY_ACCOUNT", "your workspace"), 16, false, 12);
		text(content, "Device ID: " + SharedPreferenceHelper.getSharedPreferenceString(this, "DEVICE_ID", ""), 15, false, 16);
		text(content, SharedPreferenceHelper.getSharedPreferenceBoolean(this, "GATEWAY_ENABLED", false) ? "Gateway is on" : "Gateway is off", 20, true, 24);
		// Height 0 with weight 1 gives the scroll view all the height left above the switcher.
		// Insets and the entrance animation are applied only after setContentView has attached the
		// tree.
		scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); root.addView(AppNavigation.switcher(this, false)); setContentView(root); AppNavigation.insets(this, root); AppNavigation.entrance(content);
	}
	/**
	 * Converts dp to pixels through AppNavigation, so every size on this screen scales with
	 * display density.
	 */
	private int dp(int value) { return AppNavigation.dp(this, value); }
	/**
	 * Adds one full-width line. Primary lines are bold and use the primary text colour; the rest
	 * use the secondary colour. The top margin is in dp, so 32 puts the title 32dp below the logo.
	 */
	private void text(LinearLayout parent, String value, int sp, boolean primary, int top) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(getColor(primary ? R.color.text_primary : R.color.text_secondary)); if (primary) view.setTypeface(null, Typeface.BOLD); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(top); parent.addView(view, p); }
}
