/*
 * Decides at launch whether to open the workspace or the phone-gateway screen. It shows its own
 * choice screen only when it cannot decide, or when the caller passes SHOW_CHOICES as true.
 * Without that extra, a stored LAST_MODE of WORKSPACE is checked first. Next, a stored DEVICE_ID
 * or a LAST_MODE of GATEWAY opens the phone screen. Each route finishes this activity once the
 * next screen has been started. The choice screen builds two cards. Their buttons call the same
 * AppNavigation routes and then finish.
 */
package com.selvotro.sms.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.selvotro.sms.R;
import com.selvotro.sms.helpers.AppNavigation;
import com.selvotro.sms.helpers.SharedPreferenceHelper;

public final class ModeSelectionActivity extends AppCompatActivity {
	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		// When SHOW_CHOICES is true, the stored preference and pairing are skipped entirely. This
		// lets a caller bring back the choice even on a paired phone.
		boolean showChoices = getIntent().getBooleanExtra("SHOW_CHOICES", false);
		if (!showChoices) {
			String preferred = SharedPreferenceHelper.getSharedPreferenceString(this, "LAST_MODE", "");
			boolean hasGateway = !SharedPreferenceHelper.getSharedPreferenceString(this, "DEVICE_ID", "").isEmpty();
			// The workspace preference is checked before pairing. So a paired phone whose last
			// mode was workspace still opens the workspace, and the phone screen stays one switch
			// away.
			if (AppNavigation.WORKSPACE.equals(preferred)) { AppNavigation.workspace(this); finish(); return; }
			// The phone screen opens when this phone is paired or GATEWAY was the last mode, even if
			// GATEWAY was remembered without a stored DEVICE_ID. With no preference and no pairing,
			// the choice screen is shown.
			if (hasGateway || AppNavigation.GATEWAY.equals(preferred)) { AppNavigation.phone(this); finish(); return; }
		}
		LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.background_primary));
		ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24), dp(32), dp(24), dp(24));
		ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.booksi_sms_logo); logo.setScaleType(ImageView.ScaleType.FIT_START); logo.setContentDescription("BookSI SMS"); content.addView(logo, new LinearLayout.LayoutParams(dp(176), dp(48)));
		text(content, "One app. Your workspace.", 30, true, 36);
		text(content, "How will you use BookSI SMS?", 16, false, 12);
		card(content, "Manage my workspace", "Manage customers, phones and messages.", "Open workspace", true);
		card(content, "Use this phone to send SMS", "Connect this phone\u2019s SIM to your workspace.", "Connect this phone", false);
		text(content, "You can use both and switch at any time.", 14, false, 24);
		// The scroll view fills the whole root and nothing is added below it. The screen therefore
		// has no bottom switcher, and insets are applied to the root after setContentView.
		scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); setContentView(root); AppNavigation.insets(this, root); AppNavigation.entrance(content);
	}
	private int dp(int value) { return AppNavigation.dp(this, value); }
	/**
	 * top is a margin in dp above the new view. primary picks the primary text colour and bold.
	 * Otherwise the view uses the secondary colour at normal weight.
	 */
	private void text(LinearLayout parent, String value, int sp, boolean primary, int top) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(getColor(primary ? R.color.text_primary : R.color.text_secondary)); if (primary) view.setTypeface(null, Typeface.BOLD); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(top); parent.addView(view, p); }
	/**
	 * The workspace flag chooses which AppNavigation route the card's button takes. For example,
	 * the first card passes true and opens the workspace, and the second passes false and opens
	 * the phone screen. Either way this activity finishes, so Back from the next screen does not
	 * return to this choice.
	 */
	private void card(LinearLayout parent, String heading, String body, String action, boolean workspace) { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(20), dp(8), dp(20), dp(16)); card.setBackgroundResource(R.drawable.bg_card); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(24); parent.addView(card, p); text(card, heading, 20, true, 12); text(card, body, 15, false, 8); MaterialButton button = new MaterialButton(this); button.setText(action); button.setAllCaps(false); button.setCornerRadius(dp(14)); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)); bp.topMargin = dp(16); card.addView(button, bp); button.setOnClickListener(v -> { if (workspace) AppNavigation.workspace(this); else AppNavigation.phone(this); finish(); }); }
}
