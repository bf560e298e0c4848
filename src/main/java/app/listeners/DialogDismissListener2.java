/*
 * Dialog button handler whose kind decides how the dialog closes. Kinds 0 and 1 dismiss it, kinds
 * 2 and 3 cancel it, and any other kind does nothing.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DialogDismissListener2 implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogDismissListener2(int kind) {
        this.kind = kind;
    }

    @Override
        public final void onClick(DialogInterface dialog, int id) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.cancel();
                break;
            case 3:
                dialog.cancel();
                break;
                // cancel differs from dismiss because it also runs the dialog's OnCancelListener
                // before closing.
                default:
        }
    }
}
