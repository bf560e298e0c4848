/*
 * Click handler that first dismisses the given dialog and then finishes the duplicate contacts
 * check screen. This closes the dialog before the activity that owns its window goes away.
 */
package app.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.garvirio.android.activity.CheckDuplicateContactsActivity;

public final class DismissAndFinishListener implements View.OnClickListener {

    public final CheckDuplicateContactsActivity activity;

    public final AlertDialog dialog;

    public DismissAndFinishListener(CheckDuplicateContactsActivity checkDuplicateContactsActivity, AlertDialog alertDialog) {
        this.activity = checkDuplicateContactsActivity;
        this.dialog = alertDialog;
    }

    @Override
        public final void onClick(View view) {
        dialog.dismiss();
        activity.finish();
    }
}
