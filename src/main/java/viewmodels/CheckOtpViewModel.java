package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.SelfRegistration;
import app.log.Log2;

// Sends the OTP the user typed (or the SMS retriever read) to the self-registration server.
public final class CheckOtpViewModel extends ViewModel {
	private LiveData<Integer> checkState;
	private String receivedOtp;

	public final void initialize() {
		checkState = SelfRegistration.getInstance().getCheckOtpResult();
	}

	public final LiveData<Integer> getCheckState() {
		return checkState;
	}

	public final void checkOtp(String otp, String phoneNumber) {
		try {
			JSONObject json = new JSONObject();
			json.put("number", phoneNumber);
			json.put("otp", otp);
			new app.registration.SelfRegistration(SelfRegistration.getInstance()).checkOtp(json.toString());
		} catch (JSONException e) {
			Log2.logError("Unable to build the OTP check request", e);
		}
	}

	public final void resendOtp() {
		SelfRegistration.getInstance().retryRegistration();
	}

	public final String getReceivedOtp() {
		return receivedOtp;
	}

	public final void setReceivedOtp(String otp) {
		receivedOtp = otp;
	}
}
