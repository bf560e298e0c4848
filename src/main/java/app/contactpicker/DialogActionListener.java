/*
 * Routes a confirmation dialog's click to the delete-confirm handler of the screen that built it.
 * Kind 0 casts the listener to GlobalHistoryFragment, any other kind to ContactHistoryActivity,
 * and each gets the stored view and the dialog.
 */
package app.contactpicker;

import android.content.DialogInterface;
import android.view.View;

import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

/** Passes a dialog button click on to the owner of the clicked item. */
public final class DialogActionListener implements DialogInterface.OnClickListener {


    /**
     * Must match kind's expected type, or the cast in onClick throws ClassCastException.
     */
    public final Object listener;

    public final int kind;

    public final View v;
    public DialogActionListener(int kind, View v, Object listener) {
        this.kind = kind;
        this.listener = listener;
        this.v = v;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                GlobalHistoryFragment.confirmDelete((GlobalHistoryFragment) listener, v, dialog);
                break;
            default:
                ContactHistoryActivity.handleDeleteConfirm((ContactHistoryActivity) listener, v, dialog);
                break;
        }
    }
}
