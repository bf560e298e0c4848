package app.observers;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;

// Mode 4: whether the SIP login test is still waiting.
public final class ResultObserver implements Observer<Boolean> {
	private final ConfigurationWizardTestUserDataActivity activity;
	private final int mode;

	public ResultObserver(ConfigurationWizardTestUserDataActivity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public final void onChanged(Boolean busy) {
		if (mode == 4) {
			ConfigurationWizardTestUserDataActivity.applyTestResult(activity, busy);
		}
	}
}
