/*
 * Handles three wizard clicks through one owner field cast by kind. Kind 0 starts registration
 * through the registration screen's view model. Kind 1 makes the user data test screen open the
 * splash screen and finish. Any other kind dismisses an alert dialog.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.wizard.ConfigurationWizardRegistrationActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;

public final class WizardStepClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public WizardStepClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ConfigurationWizardRegistrationActivity configurationWizardRegistrationActivity = (ConfigurationWizardRegistrationActivity) this.owner;
                // The click only starts registration in the view model. Nothing here waits for or
                // reads its outcome.
                configurationWizardRegistrationActivity.viewModel.register();
                break;
            }
            case 1: {
                ConfigurationWizardTestUserDataActivity configurationWizardTestUserDataActivity = (ConfigurationWizardTestUserDataActivity) this.owner;
                ConfigurationWizardTestUserDataActivity.openSplashAndFinishFor(configurationWizardTestUserDataActivity);
                break;
            }
            // Kind 2 and any unknown value dismiss the dialog, so owner must then be an
            // AlertDialog.
            default: {
                Dialog dialog = (AlertDialog) this.owner;
                int i = SelfRegistrationAskOtpActivity.DEFAULT_STATE;
                dialog.dismiss();
            }
        }
    }
}
