/*
 * Shows the first screen of the connection wizard and decides what the back key does there. The
 * start button hands its click to MultiActionClickListener2 with code 6. On back, the settings
 * manager's isConfigured answer picks the path. When configured, the wizard mode is set and the
 * screen closes. Otherwise a two-button warning dialog asks the user to confirm aborting
 * configuration.
 */
package com.garvirio.android.activity.wizard;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.wizard.callbacks.DialogCloseClickListener;
import app.wizard.callbacks.NavigateToMainClickListener;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MultiActionClickListener2;
import com.garvirio.beta.R;

public class ConnectionWizardTestStartActivity extends BaseFragmentActivity {
    public static final int initialFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_wizard_start);
		setHeaderTitle(R.string.BB_TEXT_CONNECTION_WIZARD_START_HEADER);

		Button mStartButton = (Button) findViewById(R.id.connection_wizart_start_start_button);
		mStartButton.setOnClickListener(new MultiActionClickListener2(this, 6));
	}

	@Override
	public boolean shouldResetIdleTimer() {
		// Reports false to BaseFragmentActivity whenever it asks whether this screen should reset
		// the idle timer.
		return false;
	}

	@Override
	public void onBackPressed() {

		boolean isUrlsConfigured = AppPreferences.getInstance().getSettingsManager().isConfigured();

		if (isUrlsConfigured){
			// The wizard mode is set before finish() so the new value is already in place when
			// this screen goes away.
			ServerUrls.setWizardMode(1);
			ConnectionWizardTestStartActivity.this.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = this.getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.generic_alert_layout_2_buttons, null);
			TextView alertTitleView = dialogLayout.findViewById(R.id.alert_title);
			alertTitleView.setText(R.string.QTN_WARNING_DIALOG_TITLE);
			builder.setView(dialogLayout);
			// Without this, back or an outside tap could dismiss the dialog. With it, one of the
			// two buttons must be pressed.
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			TextView alertTextView = dialogLayout.findViewById(R.id.alert_text);
			alertTextView.setText(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION);
			Button confirmButton = dialogLayout.findViewById(R.id.alert_confirm_btn);
			confirmButton.setOnClickListener(new NavigateToMainClickListener(0, this, dialog));
			Button abortButton = (Button) dialogLayout.findViewById(R.id.alert_abort_btn);
			abortButton.setOnClickListener(new DialogCloseClickListener(dialog, 0));

			// The window is sized after show(), because the dialog applies its own default layout
			// when shown and would override an earlier setLayout call.
			dialog.show();

			Rect displayRectangle = new Rect();
			if (ConnectionWizardTestStartActivity.this.getWindow() != null) {
				ConnectionWizardTestStartActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				if (dialog.getWindow() != null) {
					// The width is 80% of the visible frame, cast down to an int. For example, a
					// 1080 px wide frame gives 864 px. The height keeps the window's current
					// attribute value.
					dialog.getWindow().setLayout((int)(displayRectangle.width()*0.8f), dialog.getWindow().getAttributes().height);
					// A ColorDrawable of 0 is fully transparent, so only the inflated layout's own
					// background is drawn.
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				}
			}
		}
	}
}
