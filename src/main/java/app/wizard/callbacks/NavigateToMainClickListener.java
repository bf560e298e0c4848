/*
 * Serves three unrelated clicks chosen by kind, with owner and extra cast per branch. Kind 0
 * closes a dialog on the connection test start screen, resets the app preferences to defaults and
 * opens the main screen. Kind 1 does the same from the OTP check screen, without the reset. Any
 * other kind forwards a selection click on a group list row to its adapter.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

import app.context.AppPreferences;
import app.groupchat.GroupListAdapter;
import app.model.Conversation;

public final class NavigateToMainClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object extra;

    /**
     * Kind comes first. Then comes the object whose screen or adapter handles the click, then the
     * dialog or item it needs.
     */
    public NavigateToMainClickListener(int kind, Object owner, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ConnectionWizardTestStartActivity connectionWizardTestStartActivity = (ConnectionWizardTestStartActivity) this.owner;
                Dialog dialog = (AlertDialog) this.extra;
                int i = ConnectionWizardTestStartActivity.initialFlag;
                connectionWizardTestStartActivity.getClass();
                dialog.dismiss();
                // Preferences are reset before the main screen starts, so the main screen opens
                // with default settings.
                AppPreferences.getInstance().setDefaults();
                connectionWizardTestStartActivity.startActivity(BaseFragmentActivity.createIntent(connectionWizardTestStartActivity, MainActivity.class));
                // finish() after startActivity removes the wizard screen from the back stack, so
                // Back from the main screen does not reopen it.
                connectionWizardTestStartActivity.finish();
                break;
            }
            case 1: {
                SelfRegistrationCheckOtpActivity selfRegistrationCheckOtpActivity = (SelfRegistrationCheckOtpActivity) this.owner;
                Dialog dialog = (AlertDialog) this.extra;
                int i = SelfRegistrationCheckOtpActivity.DEFAULT_STATE;
                selfRegistrationCheckOtpActivity.getClass();
                dialog.dismiss();
                selfRegistrationCheckOtpActivity.startActivity(BaseFragmentActivity.createIntent(selfRegistrationCheckOtpActivity, MainActivity.class));
                selfRegistrationCheckOtpActivity.finish();
                break;
            }
            // Kind 2 or any other value lands here. Owner must then be a GroupListAdapter and
            // extra the Conversation of the clicked row, and the clicked view is passed along.
            default: {
                GroupListAdapter groupListAdapter = (GroupListAdapter) this.owner;
                Conversation conversation = (Conversation) this.extra;
                GroupListAdapter.onSelectClick(groupListAdapter, conversation, view);
            }
        }
    }
}
