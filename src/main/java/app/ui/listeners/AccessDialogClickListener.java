/*
 * Routes a dialog button press on the access preferences screen to one of two follow-ups, chosen
 * by the action code fixed at construction. Code 1 opens the attachment-migration dialog on the
 * fragment's host activity. Code 3 launches the old-PIN confirmation screen. Any other code makes
 * the click do nothing, and the pressed button is never consulted.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.garvirio.android.activity.BaseFragmentActivity;
import app.core.PinDialogs;
import com.garvirio.android.activity.preference.AccessPreferencesFragment;
import com.garvirio.android.activity.wizard.ConfirmOldPinActivity;

public final class AccessDialogClickListener implements DialogInterface.OnClickListener {
    public final AccessPreferencesFragment fragment;
    public final int action;

    public AccessDialogClickListener(AccessPreferencesFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface _dialog, int _id) {
        Fragment fragment = this.fragment;
        int action = this.action;

        switch (action) {
            case 1:
                PinDialogs.showMigrateAttachmentsDialog(fragment.requireActivity());
                break;
            case 3:
                Context ctx = fragment.getContext();
                Intent intent = BaseFragmentActivity.createIntent(ctx, ConfirmOldPinActivity.class);
                // Passes the action code 3 on as the actionType extra, for the started activity to
                // read.
                intent.putExtra("actionType", 3);
                fragment.startActivity(intent);
                break;
        }
    }
}
