/*
 * Click listener that carries two objects and an action code, for handlers that need both a screen
 * or adapter and a dialog or account. Each branch casts both objects to the types it needs.
 */
package app.listeners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.groupchat.GroupMemberAdapter;
import launcher.ActivityLauncher;
import app.model.Account;

import com.garvirio.android.activity.MapActivity;
import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;

public final class DialogClickDispatcher implements android.view.View.OnClickListener {
	public final int action;
	public final Object first;
	public final Object second;

	public DialogClickDispatcher(int action, Object first, Object second) {
		this.action = action;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void onClick(View view) {
		// Code 0 launches from the MapActivity and then dismisses its dialog. Code 1 hands both
		// objects to EnableBiometricIntroActivity.dismissAndSkip. Any other code passes the
		// adapter, the account and the clicked view to GroupMemberAdapter.onRemoveClick.
		switch (action) {
		case 0: {
			MapActivity activity = (MapActivity) first;
			Dialog dialog = (AlertDialog) second;
			int i = MapActivity.DEFAULT_STATE;
			activity.getClass();
			// The launch happens before the dismiss, so the dialog stays up until the launcher
			// call has returned.
			new ActivityLauncher(activity).launch(activity);
			dialog.dismiss();
			return;
		}
		case 1:
			EnableBiometricIntroActivity.dismissAndSkip((EnableBiometricIntroActivity) first, (AlertDialog) second);
			return;
		default:
			GroupMemberAdapter.onRemoveClick((GroupMemberAdapter) first, (Account) second, view);
			return;
		}
	}
}
