/*
 * Handles two unrelated clicks through one owner field whose type depends on kind. Kind 0 treats
 * owner as an alert dialog and dismisses it. Any other value treats it as the connection test end
 * screen and calls that screen's proceedAfterTest step. A kind that does not fit the owner's type
 * fails with ClassCastException when clicked.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.wizard.ConfigurationWizardIntroActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestEndActivity;

public final class DismissOrTestEndClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public DismissOrTestEndClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Dialog dialog = (AlertDialog) this.owner;
                int i = ConfigurationWizardIntroActivity.DEFAULT_FLAG;
                dialog.dismiss();
                break;
            }
            default: {
                ConnectionWizardTestEndActivity connectionWizardTestEndActivity = (ConnectionWizardTestEndActivity) this.owner;
                ConnectionWizardTestEndActivity.proceedAfterTest(connectionWizardTestEndActivity);
            }
        }
    }
}
