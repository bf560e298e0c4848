/*
 * Handles a dialog button by closing the new-PIN confirmation screen and restarting new-PIN entry,
 * so the user types the PIN again from the start.
 */
package com.garvirio.android.activity.wizard;

import android.content.DialogInterface;

/* Click listener for PIN change dialog. */
public final class ConfirmNewPinFinishListener implements DialogInterface.OnClickListener {

    public final ConfirmNewPinActivity.PinTextWatcher owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ConfirmNewPinActivity.PinTextWatcher owner = this.owner;
        owner.activity.finish();
        // The finishing activity is still used as the launch context.
        ConfirmNewPinActivity.startInsertNewPin(owner.activity);
    }

    public ConfirmNewPinFinishListener(ConfirmNewPinActivity.PinTextWatcher owner) {
        this.owner = owner;
    }
}
