/*
 * Dialog button handler that dispatches on actionId, casting target and argument to the types each
 * branch expects. The branches remove a contact from favorites, clear a group chat history, start
 * a conference number lookup, or hand a media export dialog to MediaListActivity. A mismatched
 * target or argument throws ClassCastException at the cast.
 */
package com.garvirio.android.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.attachment.ExportResult;
import app.call2.ConferenceNumberFetcher;
import app.core.PinDialogs;
import app.contacthistory.ui.HistoryEntry;
import app.log.Log2;
import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int actionId;
    public final Object target;
    public final Object argument;

    public DialogClickListener2(int actionId, Object target, Object argument) {
        this.actionId = actionId;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (actionId) {
            case 0:
                ContactInfoActivity.ContactAdapter contactAdapter = (ContactInfoActivity.ContactAdapter) target;
                ContactInfoActivity.ContactEntry contactEntry = (ContactInfoActivity.ContactEntry) argument;
                // The entry is removed before the contact screen is finished.
                ContactInfoActivity.removeFromFavorites(contactAdapter.activity, contactEntry);
                contactAdapter.activity.finish();
                return;
            case 1:
                GroupChatActivity groupChatActivity = (GroupChatActivity) target;
                View dialogView = (View) argument;
                int i2 = GroupChatActivity.FLAG_NONE;
                // The checkbox is looked up in the dialog's own view; a missing checkbox counts as
                // unchecked.
                CompoundButton checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
                boolean isChecked = checkBox != null && checkBox.isChecked();
                boolean containsFavorites = false;
                // The scan stops at the first favorite, and a null items list counts as having
                // none.
                ArrayList<HistoryEntry> entries = groupChatActivity.items;
                if (entries != null) {
                    Iterator<HistoryEntry> it = entries.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        if (it.next().isFavorite()) {
                            containsFavorites = true;
                            break;
                        }
                    }
                }

                // Favorite messages in the list need an extra confirmation
                if (containsFavorites) {
                    String title = groupChatActivity.getString(R.string.QTN_WARNING_TITLE);
                    String message = groupChatActivity.getString(R.string.FAVORITE_MESSAGES_DELETE_HISTORY_ALERT);
                    // The checkbox state travels in the callback, and this dialog is left open on
                    // this path.
                    PinDialogs.showConfirmDialog(groupChatActivity, title, message, new GroupChatUiCallback(groupChatActivity, isChecked));
                } else {
                    // With no favorites, the thread is marked read and the dialog is dismissed;
                    // messages are cleared only when the box is checked.
                    groupChatActivity.viewModel.markRead();

                    if (isChecked) {
                        groupChatActivity.viewModel.clearMessages();
                    }

                    dialogInterface.dismiss();
                }
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) target;
                String conferenceId = (String) argument;
                mainActivity.getClass();
                Log2.logAt(Log2.infoLevel, "Start callConferenceService");
                // The conference number request runs on a new thread, not on the thread that
                // delivered the click.
                Thread thread = new Thread(() -> new ConferenceNumberFetcher(mainActivity, conferenceId).requestConferenceNumber());
                thread.start();
                return;
            default:
                // The pressed button index i is passed through so MediaListActivity can tell the
                // buttons apart.
                MediaListActivity.handleDialogClick((MediaListActivity) target, (ExportResult) argument, dialogInterface, i);
        }
    }
}
