/*
 * Handles a button click by dismissing its AlertDialog. Kinds 0, 1, 2 and any other value all end
 * in the same dismiss call, so kind does not change the outcome.
 */
package app.listeners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.MediaListActivity;
import com.garvirio.android.activity.wizard.AutomaticActivationWizardActivity;

public final class DialogDismissListener implements View.OnClickListener {
	public final int kind;
	public final AlertDialog dialog;

	public void onClick(View v) {
		switch (kind) {
		case 0:  dialog.dismiss(); return;
		case 1:
			Dialog d = dialog;
			int def = MediaListActivity.defaultCode;
			d.dismiss();
			return;
		case 2:
			Dialog d2 = dialog;
			d2.dismiss();
			return;
		default: dialog.dismiss(); return;
		}
	}

	public DialogDismissListener(AlertDialog d, int k) {
		kind = k;
		dialog = d;
	}
}
