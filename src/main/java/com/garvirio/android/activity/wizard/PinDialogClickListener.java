/*
 * Serves as the positive-button handler for two PIN dialogs, chosen by kind. Kind 0 expects a
 * ConfirmNewPinActivity watcher and wipes all preferences before closing every activity of the
 * task. Any other kind expects an InsertNewDuressPinActivity watcher and only dismisses the dialog
 * and clears the PIN field.
 */
package com.garvirio.android.activity.wizard;

import android.content.DialogInterface;
import android.text.TextWatcher;

import app.context.AppPreferences;

/* Click listener for PIN change dialog. */
public final class PinDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final TextWatcher target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                // The target must match the kind; a watcher of the other type makes this cast
                // throw ClassCastException.
                ConfirmNewPinActivity.PinTextWatcher owner = (ConfirmNewPinActivity.PinTextWatcher) this.target;
                owner.getClass();
                AppPreferences preferences = AppPreferences.getInstance();
                preferences.clearAll();
                owner.activity.finishAffinity();
                break;
            }
            default: {
                InsertNewDuressPinActivity.PinTextWatcher duressOwner = (InsertNewDuressPinActivity.PinTextWatcher) this.target;
                duressOwner.getClass();
                dialog.cancel();
                InsertNewDuressPinActivity.clearPinField(duressOwner.activity);
            }
        }
    }

    public PinDialogClickListener(TextWatcher target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
