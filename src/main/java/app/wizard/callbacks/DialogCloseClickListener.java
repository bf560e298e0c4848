/*
 * Dismisses its stored dialog on click. The kind only picks a branch named after the screen, and
 * both branches do the same thing.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

public final class DialogCloseClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;

    /**
     * The dialog comes before the kind in this constructor.
     */
    public DialogCloseClickListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Dialog dialog = this.dialog;
                int i = ConnectionWizardTestStartActivity.initialFlag;
                dialog.dismiss();
                break;
            }
            // Any kind other than 0 falls here, so an unknown value still dismisses the dialog
            // instead of failing.
            default: {
                Dialog dialog = this.dialog;
                int i = SelfRegistrationCheckOtpActivity.DEFAULT_STATE;
                dialog.dismiss();
            }
        }
    }
}
