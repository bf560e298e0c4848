/*
 * Dismisses the stored alert dialog on click. The kind (0, 1 or anything else) selects a branch
 * per wizard screen. Every branch ends in the same dismiss call, so the value changes nothing you
 * can see.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.wizard.ConfigurationWizardRegistrationActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    /**
     * The dialog comes before the kind, unlike some listeners in this package that take the kind
     * first.
     */
    public DialogDismissClickListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Dialog dialog = this.dialog;
                int i = ConfigurationWizardRegistrationActivity.DEFAULT_FLAG;
                dialog.dismiss();
                break;
            }
            case 1: {
                Dialog dialog = this.dialog;
                int i = ConnectionWizardTestActivity.RESULT_NONE;
                dialog.dismiss();
                break;
            }
            // Reached for kind 2 and for any value other than 0 and 1. It still dismisses, so a
            // wrong kind cannot leave the dialog open.
            default: {
                Dialog dialog = this.dialog;
                int i = SelfRegistrationCheckOtpActivity.DEFAULT_STATE;
                dialog.dismiss();
            }
        }
    }
}
