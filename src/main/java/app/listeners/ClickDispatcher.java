/*
 * One click listener class serves five unrelated actions. The int code fixed at construction
 * selects the action and the type the stored target is cast to, so the code and the target must be
 * chosen together.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.contactpicker.ContactPickerFragment;
import app.core.FileOpener;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.preference.ReadWritePreferencesActivity;

public final class ClickDispatcher implements View.OnClickListener {
	public final int action;
	public final Object target;

	public ClickDispatcher(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		// Codes 0 to 3 expect, in order, a CallProgressActivity, a MainActivity, a
		// ReadWritePreferencesActivity and an AlertDialog. Any other code treats the target as a
		// plain Activity and passes it to FileOpener.release.
		switch (action) {
		case 0:
			CallProgressActivity.onTrustButtonClicked((CallProgressActivity) target);
			return;
		case 1:
			MainActivity.dismissPinDialog((MainActivity) target);
			return;
		case 2: {
			ComponentActivity activity = (ReadWritePreferencesActivity) target;
			int i = ReadWritePreferencesActivity.DEFAULT_STATE;
			// Behaves like the system back key, so the activity's own back handling decides
			// whether the screen closes.
			activity.onBackPressed();
			return;
		}
		case 3: {
			Dialog dialog = (AlertDialog) target;
			int i = ContactPickerFragment.INITIAL_STATE;
			dialog.dismiss();
			return;
		}
		default:
			FileOpener.release((Activity) target);
			return;
		}
	}
}
