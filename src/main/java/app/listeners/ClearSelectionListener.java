/*
 * Dialog button handler that sets every entry of the caller's selection array to false, whichever
 * button was pressed. The caller keeps the same array, so it sees the cleared state.
 */
package app.listeners;

import android.content.DialogInterface;

import java.util.Arrays;

public final class ClearSelectionListener implements DialogInterface.OnClickListener {

    public final boolean[] selected;

    public ClearSelectionListener(boolean[] selected) {
        this.selected = selected;
    }

    @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
        Arrays.fill(selected, false);
    }
}
