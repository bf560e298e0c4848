/*
 * Dialog button listener that finishes the CallProgressActivity it was built with, whichever
 * button was pressed. The dialog and button index passed in are not read.
 */
package app.listeners;

import android.content.DialogInterface;

import com.garvirio.android.activity.CallProgressActivity;

public final class CallFinishListener implements DialogInterface.OnClickListener {
	public final CallProgressActivity activity;

	public CallFinishListener(CallProgressActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CallProgressActivity activity = this.activity;
		int i = CallProgressActivity.initialState;
		activity.finish();
	}
}
