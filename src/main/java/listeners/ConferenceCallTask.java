package listeners;

import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnSuccessListener;
import com.garvirio.android.activity.wizard.ConnectionWizardTestActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

// Mode 4: the connection tests' overall result; mode 5: the SMS retriever has started.
public final class ConferenceCallTask implements Observer<Object>, OnSuccessListener<Object> {
	private final Object target;
	private final int mode;

	public ConferenceCallTask(Object target, int mode) {
		this.target = target;
		this.mode = mode;
	}

	@Override
	public final void onChanged(Object value) {
		if (mode == 4) {
			ConnectionWizardTestActivity.onTestResult((ConnectionWizardTestActivity) target, (Boolean) value);
		}
	}

	@Override
	public final void onSuccess(Object value) {
		if (mode == 5) {
			SelfRegistrationCheckOtpActivity.registerSmsReceiver((SelfRegistrationCheckOtpActivity) target);
		}
	}
}
