/*
 * Dialog button listener that carries the messages chosen for deletion and passes them, with the
 * dialog and the pressed button index, to the activity's onDeleteForYouChoice handler.
 */
package app.contacthistory;

import android.content.DialogInterface;

import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.ArrayList;
import java.util.List;

public final class DeleteMessagesClickListener implements DialogInterface.OnClickListener {
    public final ContactHistoryActivity activity;
    /**
     * Holds the very list given to the constructor rather than a copy, so later changes to it are
     * seen when a button is pressed.
     */
    public final List messages;

    public DeleteMessagesClickListener(ContactHistoryActivity contactHistoryActivity, ArrayList arrayList) {
        this.activity = contactHistoryActivity;
        this.messages = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ContactHistoryActivity.onDeleteForYouChoice(this.activity, this.messages, dialogInterface, i);
    }
}
