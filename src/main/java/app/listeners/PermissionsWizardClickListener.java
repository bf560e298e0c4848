/*
 * Handles a dialog button by dismissing the dialog. Only for the cannot-be-completed message does
 * it also store permissionsWizardNeeded as true, return result code 0 (RESULT_CANCELED) and call
 * finishAffinity.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import app.context.AppPreferences;

public final class PermissionsWizardClickListener implements View.OnClickListener {
	public final int messageId;
	public final AlertDialog dialog;
	public final BaseFragmentActivity activity;

	public void onClick(View view) {
		activity.getClass();
		int id = messageId;
		Dialog d = dialog;
		int def = BaseFragmentActivity.DEFAULT_VALUE;
		if (id != R.string.PERMISSIONS_MISSING_WIZARD_CANNOT_BE_COMPLETED) {
			d.dismiss();
			return;
		}
		d.dismiss();
		AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
		Boolean v = true;
		String k = "ApplicationSettings.permissionsWizardNeeded";
		// The flag is written to preferences before finishAffinity, so it outlasts the closed
		// activities.
		AppPreferences.getInstance().put(v, k);
		activity.setResult(0);
		activity.finishAffinity();
		return;
	}

	public PermissionsWizardClickListener(int m, AlertDialog d, BaseFragmentActivity a) {
		activity = a;
		messageId = m;
		dialog = d;
	}
}
