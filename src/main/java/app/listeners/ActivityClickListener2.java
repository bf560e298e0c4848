/*
 * Routes a view click to one of three actions. The int code fixed at construction picks the action
 * and the type that the shared target is cast to.
 */
package app.listeners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.MainActivity;

public final  class ActivityClickListener2 implements android.view.View.OnClickListener{
	public final int action;
	public final Object target;

	public ActivityClickListener2(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		// Code 0 passes a CallProgressActivity to openDtmfPad. Code 1 dismisses an AlertDialog
		// target. Any other code hands a MainActivity to dismissPinDialogAndInsertPin. A target of
		// the wrong type throws ClassCastException on the first click.
		switch (action) {
		case 0:
			CallProgressActivity.openDtmfPad((CallProgressActivity) target);
			return;
		case 1: {
			Dialog dialog = (AlertDialog) target;
			int i = LicenseStatusActivity.DEFAULT_STATE;
			dialog.dismiss();
			return;
		}
		default:
			MainActivity.dismissPinDialogAndInsertPin((MainActivity) target);
			return;
		}
	}
}
