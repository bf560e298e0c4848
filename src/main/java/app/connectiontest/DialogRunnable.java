/*
 * When run, shows an alert with the given message and a single OK button. The button's
 * DialogClickListener carries the same message id, activity and owner back to
 * SslPinningManager.onDialogDismissed.
 */
package app.connectiontest;

import android.app.Activity;
import android.app.AlertDialog;

import com.garvirio.beta.R;

public final class DialogRunnable implements Runnable {
	public final SslPinningManager owner;
	public final Activity activity;
	public final int messageId;

	@Override
	public final void run() {
		SslPinningManager owner = this.owner;
		Activity activity = this.activity;
		int messageId = this.messageId;

		AlertDialog.Builder builder =
				new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme);
		builder.setMessage(messageId);
		// The back button and taps outside the dialog do not close it, so the OK button is the way
		// out.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.QTN_OK,
				new DialogClickListener(messageId, activity, owner));
		builder.show();
	}

	public DialogRunnable(int messageId, Activity activityIn, SslPinningManager owner) {
		this.owner = owner;
		activity = activityIn;
		this.messageId = messageId;
	}
}
