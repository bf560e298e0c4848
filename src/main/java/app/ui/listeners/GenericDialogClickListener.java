/*
 * Picks the dialog action from the mode fixed at construction. Mode 0 cancels, which also fires
 * any cancel listener on the dialog, and every other mode just dismisses it.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public final class GenericDialogClickListener implements  DialogInterface.OnClickListener {
    public final int mode;

    public GenericDialogClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int id) {
        switch (mode) {
            case 0:
                dialog.cancel();
                break;

            default:
                dialog.dismiss();
                break;
        }
    }
}
