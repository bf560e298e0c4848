package listeners;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

// Mode 3: Continue on the OTP screen sends the code for checking.
public final class OtpSubmitClickListener implements View.OnClickListener {
	private final SelfRegistrationCheckOtpActivity activity;
	private final TextInputEditText otpField;
	private final String phoneNumber;
	private final int mode;

	public OtpSubmitClickListener(SelfRegistrationCheckOtpActivity activity, TextInputEditText otpField,
			String phoneNumber, int mode) {
		this.activity = activity;
		this.otpField = otpField;
		this.phoneNumber = phoneNumber;
		this.mode = mode;
	}

	@Override
	public final void onClick(View view) {
		if (mode == 3) {
			SelfRegistrationCheckOtpActivity.verifyOtp(activity, otpField, phoneNumber);
		}
	}
}
