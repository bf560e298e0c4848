/*
 * Forwards a click on the login-result dialog's button to the user data test screen's
 * onAbortConfirmed handler. It passes along the dialog and the result code captured when the
 * dialog was built.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.view.View;

import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;

public final class LoginRetryClickListener implements View.OnClickListener {
    public final ConfigurationWizardTestUserDataActivity activity;
    public final AlertDialog dialog;
    /**
     * LoginResultObserver fills this with the login result code.
     */
    public final int attempt;

    public LoginRetryClickListener(ConfigurationWizardTestUserDataActivity activity, AlertDialog dialog, int attempt) {
        this.activity = activity;
        this.dialog = dialog;
        this.attempt = attempt;
    }

    @Override
    public final void onClick(View view) {
        ConfigurationWizardTestUserDataActivity.onAbortConfirmed(this.activity, this.dialog, this.attempt);
    }
}
