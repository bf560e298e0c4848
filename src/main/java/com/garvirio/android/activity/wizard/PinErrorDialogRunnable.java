/*
 * Shows a non-cancelable error dialog for a failure during new PIN confirmation. Its OK button is
 * a kind 0 PinDialogClickListener, so acknowledging the error wipes all preferences and closes the
 * task.
 */
package com.garvirio.android.activity.wizard;

import android.app.AlertDialog;

import com.garvirio.beta.R;

public final class PinErrorDialogRunnable implements Runnable {

    public final ConfirmNewPinActivity.PinTextWatcher owner;
    public final Exception error;

    public PinErrorDialogRunnable(ConfirmNewPinActivity.PinTextWatcher owner, Exception error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        ConfirmNewPinActivity.PinTextWatcher owner = this.owner;
        Exception e = this.error;
        owner.getClass();
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, R.style.DefaultAlertDialogTheme);
        // The message joins the generic PIN error text, the exception class and its message, for
        // example "<error> class java.io.IOException disk full"; a null message appears as "null".
        builder.setMessage(owner.activity.getString(R.string.PIN_GENERIC_ERROR) + " " + String.valueOf(e.getClass()) + " "
                + e.getMessage());
        builder.setPositiveButton(R.string.QTN_OK, new PinDialogClickListener(owner, 0)).setCancelable(false);
        builder.show();
    }
}
