/*
 * Dialog button handler whose actionId picks one of two actions on target. 0 cancels the PIN entry
 * screen and exits the app; any other value replaces the dialog with the license-expired dialog
 * for a group chat.
 */
package com.garvirio.android.activity;

import android.content.DialogInterface;

import app.license.LicenseManager;
import app.call.audio.AppSecurityController;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final Object target;

    public DialogButtonListener(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (actionId) {
            case 0:
                // target must match actionId, or this cast throws ClassCastException.
                InsertPinActivity.InsertPinTextWatcher insertPinTextWatcher = (InsertPinActivity.InsertPinTextWatcher) target;
                // 0 is RESULT_CANCELED; it is set before finish so the calling screen receives it.
                insertPinTextWatcher.activity.setResult(0);
                insertPinTextWatcher.activity.finish();
                AppSecurityController.getInstance().exitApp();
                return;
            default:
                GroupChatActivity groupChatActivity = (GroupChatActivity) target;
                LicenseManager.showLicenseExpiredDialog(groupChatActivity, true);
                dialogInterface.dismiss();
        }
    }
}
