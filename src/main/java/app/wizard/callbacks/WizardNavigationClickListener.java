/*
 * Routes wizard navigation clicks chosen by kind. Kind 0 acts as Back on the user data test
 * screen, and any kind other than 0 or 1 dismisses a dialog. Kind 1, from the connection test
 * failure screen, switches the server settings to wizard mode 1. It then picks the next screen
 * from the configuration and license state. Routes through the splash screen carry the wanted
 * wizard step in a step_key extra.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestFailureActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.WizardStep;

public final class WizardNavigationClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public WizardNavigationClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ConfigurationWizardTestUserDataActivity configurationWizardTestUserDataActivity = (ConfigurationWizardTestUserDataActivity) this.owner;
                int i = ConfigurationWizardTestUserDataActivity.DEFAULT_FLAG;
                // This uses the activity's own back handling instead of starting a screen, so any
                // onBackPressed override on that screen applies.
                configurationWizardTestUserDataActivity.onBackPressed();
                break;
            }
            case 1: {
                ConnectionWizardTestFailureActivity connectionWizardTestFailureActivity = (ConnectionWizardTestFailureActivity) this.owner;
                int i = ConnectionWizardTestFailureActivity.RESULT_NONE;
                connectionWizardTestFailureActivity.getClass();
                AppPreferences.getInstance().getSettingsManager().getClass();
                // Wizard mode is set before the branch, so it is already 1 on every route below.
                ServerUrls.setWizardMode(1);
                // One bundle serves both splash routes, and on some routes it stays empty.
                Bundle bundle = new Bundle();
                AppPreferences.getInstance().getSettingsManager().getClass();
                // When the server is not configured, license status 0 goes to license activation
                // through the splash screen. Any other status goes straight to the main screen.
                if (!ServerUrls.isConfigured()) {
                    AppPreferences.getInstance().getSettingsManager().getClass();
                    if (ServerUrls.getLicenseStatus() == 0) {
                        bundle.putSerializable("step_key", WizardStep.LICENSE_ACTIVATION);
                        Intent createIntent = BaseFragmentActivity.createIntent(connectionWizardTestFailureActivity, SplashScreenActivity.class);
                        createIntent.putExtras(bundle);
                        connectionWizardTestFailureActivity.startActivity(createIntent);
                        connectionWizardTestFailureActivity.finish();
                        break;
                    } else {
                        // No step is attached on this route, and the main screen opens directly.
                        connectionWizardTestFailureActivity.startActivity(BaseFragmentActivity.createIntent(connectionWizardTestFailureActivity, MainActivity.class));
                        connectionWizardTestFailureActivity.finish();
                        break;
                    }
                } else {
                    Intent createIntent2 = BaseFragmentActivity.createIntent(connectionWizardTestFailureActivity, SplashScreenActivity.class);
                    // State 2 resumes at self registration, state 3 at the user data test.
                    int intValue = PushManager.mediaState.getState();
                    if (intValue == 2) {
                        bundle.putSerializable("step_key", WizardStep.SELF_REGISTRATION);
                    } else if (intValue == 3) {
                        bundle.putSerializable("step_key", WizardStep.TEST_USER_DATA);
                    }
                    // For any state other than 2 or 3 the bundle stays empty, so the splash screen
                    // opens without a step_key extra.
                    createIntent2.putExtras(bundle);
                    connectionWizardTestFailureActivity.startActivity(createIntent2);
                    connectionWizardTestFailureActivity.finish();
                    // Every route in this branch ends with finish(), so the failure screen never
                    // stays below the next one.
                    break;
                }
            }
            // Kind 1 always breaks before this point, so only kind 2 or an unknown value dismisses
            // the dialog.
            default: {
                Dialog dialog = (AlertDialog) this.owner;
                int i = SelfRegistrationAskOtpActivity.DEFAULT_STATE;
                dialog.dismiss();
            }
        }
    }
}
