/*
 * Closes the dialog on any button press, whichever button or position was clicked.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public final class DismissOnlyListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
