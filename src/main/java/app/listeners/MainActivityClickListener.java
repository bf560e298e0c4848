/*
 * Click listener for MainActivity. Action code 0 calls installUpdate on the activity, and any
 * other code passes the activity to the static dismissBiometricDialog.
 */
package app.listeners;

import android.view.View;

import com.garvirio.android.activity.MainActivity;

public final class MainActivityClickListener implements android.view.View.OnClickListener {
	public final int action;
	public final MainActivity activity;

	public MainActivityClickListener(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		switch (action) {
		case 0: {
			MainActivity activity = this.activity;
			int i = MainActivity.DEFAULT_TAB_INDEX;
			activity.installUpdate();
			return;
		}
		default:
			MainActivity.dismissBiometricDialog(this.activity);
			return;
		}
	}
}
