package app.settings;

public interface ProvisioningCallback {

	void onSuccess(SettingsRegistry settings);

	void onUnknownError();
}
