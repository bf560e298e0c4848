/*
 * Dialog button listener that cancels the dialog it fired from, so any cancel listener set on that
 * dialog also runs.
 */
package app.listeners;

import android.content.DialogInterface;

import com.garvirio.android.activity.MainActivity;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int i = MainActivity.DEFAULT_TAB_INDEX;
		dialog.cancel();
	}
}
