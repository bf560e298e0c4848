/*
 * Handles three clicks chosen by kind. Kind 0 leaves the automatic activation wizard for the main
 * screen, and kind 1 opens a file attached to a group chat message. Any other kind dismisses a
 * confirm dialog and then runs its callback. The two Object fields are cast differently per kind,
 * so the constructor arguments must match the kind.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.wizard.AutomaticActivationWizardActivity;

import app.core.ConfirmCallback;
import app.groupchat.GroupChatAdapter;
import app.model.Message2;

public final class WizardClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object dialog;

    public WizardClickListener(int kind, Object target, Object dialog) {
        this.kind = kind;
        this.target = target;
        this.dialog = dialog;
    }

    /**
     * A short form for confirm dialogs that fixes kind at 2, which goes to the default branch.
     */
    public WizardClickListener(AlertDialog dialog, ConfirmCallback callback) {
        this.kind = 2;
        this.dialog = dialog;
        this.target = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                AutomaticActivationWizardActivity automaticActivationWizardActivity = (AutomaticActivationWizardActivity) this.target;
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                int i = AutomaticActivationWizardActivity.DEFAULT_FLAG;
                automaticActivationWizardActivity.getClass();
                // The main screen is started before the dialog is dismissed and the wizard
                // finished. Finishing last keeps the wizard out of the back stack.
                automaticActivationWizardActivity.startActivity(BaseFragmentActivity.createIntent(automaticActivationWizardActivity, MainActivity.class));
                alertDialog.dismiss();
                automaticActivationWizardActivity.finish();
                break;
            }
            case 1: {
                GroupChatAdapter.MessageViewHolder messageViewHolder = (GroupChatAdapter.MessageViewHolder) this.target;
                Message2 message2 = (Message2) this.dialog;
                GroupChatAdapter.MessageViewHolder.onFileOpen(messageViewHolder, message2, view);
                break;
            }
            default: {
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closed.
                Dialog dialog = (AlertDialog) this.dialog;
                ConfirmCallback confirmCallback = (ConfirmCallback) this.target;
                dialog.dismiss();
                // A null callback is allowed and turns the button into a plain close.
                if (confirmCallback != null) {
                    confirmCallback.onConfirm();
                }
            }
        }
    }
}
