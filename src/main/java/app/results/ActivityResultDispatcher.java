package app.results;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.android.activity.wizard.PermissionActivity;

// Mode 1: the PIN confirmed for biometric unlock; mode 2: back from the splash screen after the permissions.
public final class ActivityResultDispatcher implements ActivityResultCallback<ActivityResult> {
	private final Object target;
	private final int mode;

	public ActivityResultDispatcher(Object target, int mode) {
		this.target = target;
		this.mode = mode;
	}

	@Override
	public final void onActivityResult(ActivityResult result) {
		if (mode == 1) {
			EnableBiometricIntroActivity.handlePinResult((EnableBiometricIntroActivity) target, result);
		} else if (mode == 2) {
			((PermissionActivity) target).finish();
		}
	}
}
