/*
 * Dismisses the dialog on any button click. Kinds 0, 1, 2 and every other value all take the same
 * path, so kind has no effect on the outcome.
 */
package app.contactpicker;

import android.content.DialogInterface;

/** Used for canceling dialogs */
public final class DismissDialogListener implements DialogInterface.OnClickListener {


    public final int kind;

    public DismissDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
        }
    }
}
