/*
 * Dispatches four unrelated clicks by kind. Kind 0 resets the configuration wizard from the user
 * data test screen: it closes the dialog, restores and reinitialises the app preferences, sets the
 * license status to 0 and opens the main screen. Kinds 1 and 2 forward row clicks to the favourite
 * messages and contact history view holders. Any other kind forwards a record click to the contact
 * adapter.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.contacts.ContactAdapter;
import app.contacthistory.ui.ContactHistoryAdapter;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.log.Log2;
import app.messages.FavoriteMessagesAdapter;
import records.Record;

public final class WizardResetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public WizardResetClickListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ConfigurationWizardTestUserDataActivity context = (ConfigurationWizardTestUserDataActivity) this.target;
                AlertDialog dialog = (AlertDialog) this.extra;
                int i = ConfigurationWizardTestUserDataActivity.DEFAULT_FLAG;
                context.getClass();
                dialog.dismiss();
                // A failure while resetting preferences is logged and not rethrown, so the license
                // reset and navigation still run.
                try {
                    AppPreferences.getInstance().setDefaults();
                    AppPreferences.getInstance().init();
                } catch (Exception e) {
                    Log2.logError("Error resetting wizard state", e);
                }
                AppPreferences.getInstance().getSettingsManager().getClass();
                // This sits after and outside the try block, so the license status is set to 0
                // even when the preference reset throws.
                ServerUrls.setLicenseStatus(0);
                context.startActivity(BaseFragmentActivity.createIntent(context, MainActivity.class));
                // finish() after starting the main screen drops the test screen from the back
                // stack.
                context.finish();
                break;
            }
            case 1: {
                FavoriteMessagesAdapter.MessageViewHolder messageViewHolder = (FavoriteMessagesAdapter.MessageViewHolder) this.target;
                HistoryEntry historyEntry = (HistoryEntry) this.extra;
                FavoriteMessagesAdapter.MessageViewHolder.onMessageClick(messageViewHolder, historyEntry, view);
                break;
            }
            // Each adapter handler gets the clicked view together with the item.
            case 2: {
                ContactHistoryAdapter.ViewHolder viewHolder = (ContactHistoryAdapter.ViewHolder) this.target;
                MessageEntry messageEntry = (MessageEntry) this.extra;
                ContactHistoryAdapter.ViewHolder.onFirstFileAction(viewHolder, messageEntry, view);
                break;
            }
            // Kind 3 and any unknown value arrive here, so target must be a ContactAdapter and
            // extra the clicked Record.
            default: {
                ContactAdapter contactAdapter = (ContactAdapter) this.target;
                Record record = (Record) this.extra;
                ContactAdapter.onRecordClick(contactAdapter, record, view);
                break;
            }
        }
    }
}
