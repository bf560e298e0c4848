/*
 * Click listener with six branches chosen by the action code. An InsertPinActivity branch builds a
 * forgot-PIN dialog and wires its three buttons. An access-preferences branch starts old-PIN
 * confirmation only when a PIN is set. A generic-preferences branch resets settings and restarts
 * the connection wizard. The remaining branches forward to static handlers on
 * CallProgressActivity, GroupInfoActivity and SecurityPreferencesFragment.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.garvirio.android.activity.BaseFragmentActivity;
import app.context.AppPreferences;
import app.log.Log2;
import pin.PinManager;

import com.google.android.material.textfield.TextInputEditText;
import com.garvirio.android.activity.ActivityClickListener;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.android.activity.InsertPinActivity;
import com.garvirio.android.activity.MultiActionClickListener;
import com.garvirio.android.activity.preference.AccessPreferencesFragment;
import com.garvirio.android.activity.preference.GenericPreferencesFragment;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.android.activity.wizard.ConfirmOldPinActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity;
import com.garvirio.beta.R;

import java.util.Objects;

public final class PreferenceDialogClickListener implements android.view.View.OnClickListener {
	public final int action;
	public final Object target;

	public PreferenceDialogClickListener(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		switch (action) {
		case 0:
			CallProgressActivity.startAddParticipant((CallProgressActivity) target);
			return;
		case 1:
			GroupInfoActivity.openMediaList((GroupInfoActivity) target);
			return;
		case 2: {
			Activity activity = (InsertPinActivity) target;
			int i = InsertPinActivity.REQUEST_NONE;
			activity.getClass();
			Log2.logAt(Log2.infoLevel, "InsertPin - forgotten pin");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The layout is inflated with a null parent because the AlertDialog provides the
			// container once it is passed to setView.
			View dialogView = activity.getLayoutInflater().inflate(R.layout.forgot_pin_alert_dialog, null);
			// setCancelable(true) lets back or an outside tap close the dialog as well as its
			// cancel button.
			AlertDialog.Builder dialogBuilder = builder.setCancelable(true).setView(dialogView);
			Dialog dialog = dialogBuilder.create();
			// The window exists only after create(); requireNonNull stops here with an exception
			// instead of failing later on a null window.
			Window window = dialog.getWindow();
			Objects.requireNonNull(window);
			window.setBackgroundDrawable(new ColorDrawable(0));
			// The second call replaces the ColorDrawable set just before with the platform's
			// transparent color resource, so the dialog has no frame of its own behind the
			// inflated layout.
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			// The button lookups below read the dialogView reference kept from inflation.
			dialog.show();
			TextInputEditText keyInput = (TextInputEditText) dialogView.findViewById(R.id.forgot_pin_insert_key);
			View cancelButton = (Button) dialogView.findViewById(R.id.forgot_pin_cancel_button);
			View okButton = (Button) dialogView.findViewById(R.id.forgot_pin_ok_button);
			View qrButton = (Button) dialogView.findViewById(R.id.forgot_pin_scan_qr_button);
			// Each of the three buttons gets a listener that holds the dialog. The OK listener
			// also holds the activity and the key input field, and the scan-QR listener also holds
			// the activity.
			cancelButton.setOnClickListener(new com.garvirio.android.activity.ActivityClickListener(dialog, 3));
			okButton.setOnClickListener(new MultiViewClickListener(activity, keyInput, dialog, 0));
			qrButton.setOnClickListener(new MultiActionClickListener(2, activity, dialog));
			return;
		}
		case 3: {
			Fragment fragment = (AccessPreferencesFragment) target;
			int i = AccessPreferencesFragment.DEFAULT_STATE;
			fragment.getClass();
			// With no PIN set, the click does nothing.
			if (PinManager.getInstance().isPinSet()) {
				Intent intent = BaseFragmentActivity.createIntent(fragment.getContext(), ConfirmOldPinActivity.class);
				intent.putExtra("actionType", 2);
				fragment.startActivity(intent);
				// The hosting activity is finished after the start, so the preference screen is
				// not left beneath the PIN confirmation.
				fragment.requireActivity().finish();
			}
			return;
		}
		case 4: {
			Fragment fragment = (GenericPreferencesFragment) target;
			int i = GenericPreferencesFragment.DEFAULT_STATE;
			fragment.getClass();
			// Settings are reset before the hosting activity closes and the connection wizard
			// starts.
			AppPreferences.getInstance().resetSettings();
			// finish() only marks the activity to close, so getContext and startActivity on the
			// next line still work.
			fragment.requireActivity().finish();
			fragment.startActivity(BaseFragmentActivity.createIntent(fragment.getContext(), ConnectionWizardTestStartActivity.class));
			return;
		}
		default:
			SecurityPreferencesFragment.startCsrRequest((SecurityPreferencesFragment) target);
			return;
		}
	}
}
