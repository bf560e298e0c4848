/*
 * Handles a view click by kind: 0 dismisses the AlertDialog held in target, and any other value
 * toggles mute on the CallProgressActivity held there.
 */
package app.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.garvirio.android.activity.CallProgressActivity;

public final class CallProgressClickListener implements View.OnClickListener {
	public final int kind;
	public final Object target;

	public void onClick(View v) {
		switch (kind) {
		case 0:  ((AlertDialog)target).dismiss(); return;
		default:  CallProgressActivity.toggleMute((CallProgressActivity)target); return;
		}
	}

	public CallProgressClickListener(Object t, int k) {
		kind = k;
		target = t;
	}
}
