package app.wizard.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import app.callback.SelfRegistration;
import app.registration.RegistrationStatus;

// The self-registration of the SIP account: its progress, its error text, and the start.
public final class RegistrationViewModel extends ViewModel {
	private SelfRegistration controller;

	public final void initialize() {
		controller = SelfRegistration.getInstance();
	}

	public final LiveData<RegistrationStatus> getProgress() {
		return controller.getStatus();
	}

	public final LiveData<String> getResult() {
		return controller.getErrorMessage();
	}

	public final void register() {
		controller.run();
	}
}
