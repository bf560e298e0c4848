/*
 * Intro screen shown before a duress PIN is entered. Skip goes to NavigationClickListener with
 * code 2, and continue goes to MultiActionClickListener2 with code 7. After the default back
 * handling, back opens ForgotPinActivity. The screen reports false for idle-timer resets.
 */
package com.garvirio.android.activity.wizard;

import android.os.Bundle;
import android.widget.Button;

import app.ui.listeners.NavigationClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.ForgotPinActivity;
import com.garvirio.android.activity.MultiActionClickListener2;
import com.garvirio.beta.R;

public class InsertNewDuressPinIntroActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.insert_new_duress_pin_intro);
		setHeaderTitle(R.string.DURESS_CODE_INTRO_HEADER);

		Button skipButton = (Button) findViewById(R.id.insert_new_duress_pin_skip);
		Button continueButton = (Button) findViewById(R.id.insert_new_duress_pin_continue);

		skipButton.setOnClickListener(new NavigationClickListener(this, 2));
		continueButton.setOnClickListener(new MultiActionClickListener2(this, 7));
	}

	@Override
	public boolean shouldResetIdleTimer() {
		return false;
	}


	@Override
	public void onBackPressed() {

		super.onBackPressed();
		startActivity(createIntent(this, ForgotPinActivity.class));
	}
}
