package handlers;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

// Mode 5: the answer of the OTP check.
public final class OtpStateObserver implements Observer<Integer> {
	private final SelfRegistrationCheckOtpActivity activity;
	private final int mode;

	public OtpStateObserver(SelfRegistrationCheckOtpActivity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public final void onChanged(Integer state) {
		if (mode == 5 && state != null) {
			SelfRegistrationCheckOtpActivity.onCheckOtpResult(activity, state);
		}
	}
}
