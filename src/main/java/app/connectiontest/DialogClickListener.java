/*
 * Positive-button handler for the dialog that DialogRunnable builds. It keeps the owner, message
 * id and activity it was given, and on click passes them and the dialog to
 * SslPinningManager.onDialogDismissed.
 */
package app.connectiontest;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SslPinningManager owner = this.owner;
		int messageId = this.messageId;
		Activity activity = this.activity;

		SslPinningManager.onDialogDismissed(owner, messageId, activity, dialog);
	}

	public DialogClickListener(int messageId, Activity activity,
			SslPinningManager owner) {
		this.owner = owner;
		this.messageId = messageId;
		this.activity = activity;
	}

	public final SslPinningManager owner;
	public final int messageId;
	public final Activity activity;
}
