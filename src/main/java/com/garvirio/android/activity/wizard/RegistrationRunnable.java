package com.garvirio.android.activity.wizard;

public final class RegistrationRunnable
    implements Runnable
{
    public final ConfigurationWizardRegistrationActivity.RegistrationHolder owner;
    
    public RegistrationRunnable(ConfigurationWizardRegistrationActivity.RegistrationHolder owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        ConfigurationWizardRegistrationActivity.launchSplashWithAction(
            this.owner.activity);
    }
}
