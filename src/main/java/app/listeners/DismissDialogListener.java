/*
 * Dialog button handler that dismisses the dialog. The kind is stored, but both branches do the
 * same thing, so every kind behaves alike.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
        public final void onClick(DialogInterface dialog, int id) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
        }
    }
}
