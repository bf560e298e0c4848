/*
 * Exit handler for two PIN screens, picked by kind. Both paths close all activities of the task
 * and end the process, but only the duress path wipes stored preferences first.
 */
package com.garvirio.android.activity.wizard;

import android.content.DialogInterface;
import android.text.TextWatcher;

import app.context.AppPreferences;

public final class PinDialogExitListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final TextWatcher target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // Kind 0 needs a ConfirmOldPinActivity watcher, and preferences are left intact on
                // this path.
                ConfirmOldPinActivity.PinTextWatcher owner = (ConfirmOldPinActivity.PinTextWatcher) this.target;
                owner.activity.finishAffinity();
                System.exit(0);
                break;
            default:
                // Any other kind needs an InsertNewDuressPinActivity watcher. Clearing must come
                // before System.exit, which ends the process.
                InsertNewDuressPinActivity.PinTextWatcher duressOwner = (InsertNewDuressPinActivity.PinTextWatcher) this.target;
                duressOwner.activity.finish();
                AppPreferences preferences = AppPreferences.getInstance();
                preferences.clearAll();
                duressOwner.activity.finishAffinity();
                System.exit(0);
        }
    }

    public PinDialogExitListener(TextWatcher target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
