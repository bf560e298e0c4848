/*
 * Handles a dialog button by finishing the duress PIN confirmation screen and sending the user
 * back to duress PIN entry.
 */
package com.garvirio.android.activity.wizard;

import android.content.DialogInterface;

/* Click listener for PIN change dialog. */
public final class ConfirmNewDuressPinFinishListener implements DialogInterface.OnClickListener {

    public final ConfirmNewDuressPinActivity.PinTextWatcher owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ConfirmNewDuressPinActivity.PinTextWatcher owner = this.owner;
        owner.activity.finish();
        // The activity that was just finished is still passed in as the starting point for the
        // restart, because finish only schedules its teardown.
        ConfirmNewDuressPinActivity.restartDuressPinEntry(owner.activity);
    }

    public ConfirmNewDuressPinFinishListener(ConfirmNewDuressPinActivity.PinTextWatcher owner) {
        this.owner = owner;
    }
}
