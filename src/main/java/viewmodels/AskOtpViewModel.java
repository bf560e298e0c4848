package viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import app.callback.SelfRegistration;

// Asks the self-registration server for an OTP sent to the phone number.
public final class AskOtpViewModel extends ViewModel {
	private LiveData<Integer> requestState;

	public final void initialize() {
		requestState = SelfRegistration.getInstance().getAskOtpResult();
	}

	public final LiveData<Integer> getRequestState() {
		return requestState;
	}

	public final boolean isOtpRequested() {
		return !TextUtils.isEmpty(getPhoneNumber());
	}

	public final String getPhoneNumber() {
		return SelfRegistration.getInstance().getPhoneNumber();
	}

	public final void requestOtp(String phoneNumber) {
		SelfRegistration.getInstance().startRegistration(phoneNumber);
	}
}
