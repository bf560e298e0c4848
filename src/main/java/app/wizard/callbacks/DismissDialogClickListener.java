/*
 * Dismisses its stored alert dialog when the bound view is clicked, whatever the kind.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    public DismissDialogClickListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 and every other value take separate branches that both call dismiss, so passing
        // an unexpected kind gives the same result.
        switch (this.kind) {
            case 0: {
                Dialog dialog = this.dialog;
                int i = ConfigurationWizardTestUserDataActivity.DEFAULT_FLAG;
                dialog.dismiss();
                break;
            }
            default: {
                Dialog dialog = this.dialog;
                int i = SelfRegistrationAskOtpActivity.DEFAULT_STATE;
                dialog.dismiss();
            }
        }
    }
}
