package app.actions;

import android.app.Activity;

import app.core.ConfirmCallback;
import app.core.PinDialogs;

/** Confirm actions of the PIN dialogs: 6 goes on to enable the PIN, 9 opens the new-PIN screen. */
public final class ActivityAction implements ConfirmCallback {

    private final Activity activity;
    private final int kind;

    public ActivityAction(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onConfirm() {
        if (kind == 6) {
            PinDialogs.showMigrateAttachmentsDialog(activity);
        } else {
            PinDialogs.openInsertPin(activity);
        }
    }
}
