/*
 * Drives the contextual action bar for selected messages in a group chat, turning menu choices
 * into dialogs, activity calls or new activities. The tracker's current selection is read as
 * HistoryEntry and Message2 objects and is cleared when the action mode ends. onCreateActionMode
 * must run first, because it stores the ActionMode that the delete dialogs finish later. Before
 * each display, onPrepareActionMode decides whether forward and info are shown. It looks at the
 * selection size and at the attachment transfer status stored in TransferDatabase.
 */
package app.chat.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import app.contacthistory.ui.HistoryEntry;
import app.core.ActionType;
import app.core.PinDialogs;
import app.listeners.ActivityActionListener;
import app.listeners.RemoveContactConfirmListener;
import app.model.Message2;
import app.storage.PinManager;
import app.upload.TransferDatabase;

import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.GroupMessageInfoActivity;
import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.recyclerview.selection.SelectionTracker;

public final class MessageActionCallback implements ActionMode.Callback {
    /**
     * Null until onCreateActionMode stores it; the delete dialog callbacks and onDeleteConfirmed
     * call finish on it.
     */
    private ActionMode actionMode;
    private final Activity activity;
    /**
     * Selection keys are cast to HistoryEntry and Message2 throughout, so the tracker must hold
     * objects of those types.
     */
    private final SelectionTracker messages;

    /**
     * The activity is kept as a plain Activity, but several paths cast it back to
     * GroupChatActivity, which this constructor guarantees.
     */
    public MessageActionCallback(GroupChatActivity groupChatActivity, SelectionTracker selectionTracker) {
        this.activity = groupChatActivity;
        this.messages = selectionTracker;
    }

    /**
     * Dialog handler for the one-choice delete dialog: choice 0 passes the list to markAsReadList
     * and dismisses. The action mode is finished whatever index arrives.
     */
    public static void onDeleteConfirmed(MessageActionCallback messageActionCallback, ArrayList arrayList, DialogInterface dialogInterface, int i) {
        if (i == 0) {
            ((GroupChatActivity) messageActionCallback.activity).markAsReadList(arrayList);
            dialogInterface.dismiss();
        }
        messageActionCallback.actionMode.finish();
    }

    /**
     * Copies every selected entry into a list and shows either a one-choice or a two-choice
     * dialog, depending on the entries' flags.
     */
    private void deleteMessages(final Iterator<HistoryEntry> it) {
        // The list is built before the dialog appears, so it still holds the entries after
        // finish() ends the action mode and clears the tracker's selection.
        final ArrayList arrayList = new ArrayList();
        boolean z = true;
        while (it.hasNext()) {
            HistoryEntry next = it.next();
            arrayList.add(next);
            // "delete for everyone" is only offered while no selected message is failed, a group event or final
            if (z && (next.isReceived() || ((Message2) next).isGroupEvent() || ((Message2) next).isFinal())) {
                z = false;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.AlertDialogStyle1);
        if (!z) {
            // At least one entry disqualified the second option, so only the first choice is
            // listed and RemoveContactConfirmListener receives this callback and the list.
            builder.setItems(new String[]{this.activity.getString(R.string.MESSAGE_DELETE_FOR_YOU)}, new RemoveContactConfirmListener(1, this, arrayList));
            builder.show();
            return;
        } else {
            // All entries qualified, so both options are listed with an inline handler.
            builder.setItems(new String[]{this.activity.getString(R.string.MESSAGE_DELETE_FOR_YOU), this.activity.getString(R.string.MESSAGE_DELETE_FOR_EVERYONE)}, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // Index 0 sends the list to markAsReadList and index 1 sends it to
                    // forwardMessages; each dismisses the dialog.
                    if (i != 0) {
                        if (i == 1) {
                            MessageActionCallback messageActionCallback = MessageActionCallback.this;
                            ((GroupChatActivity) messageActionCallback.activity).forwardMessages(arrayList);
                            dialogInterface.dismiss();
                        }
                    } else {
                        MessageActionCallback messageActionCallback2 = MessageActionCallback.this;
                        ((GroupChatActivity) messageActionCallback2.activity).markAsReadList(arrayList);
                        dialogInterface.dismiss();
                    }
                    // Ends the action mode after either choice, which in turn clears the selection
                    // through onDestroyActionMode.
                    MessageActionCallback.this.actionMode.finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Dispatches on the menu item id. Every branch finishes the action mode, and only an unknown
     * id returns false.
     */
    @Override
    public final boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
        // Taken once, before branching, so the delete, info and forward branches all read from the
        // same pass over the selection.
        final Iterator it = this.messages.getSelection().iterator();
        int itemId = menuItem.getItemId();
        if (itemId == R.id.contact_history_context_menu_delete) {
            // Becomes true on the first favorite entry found; the scan stops there.
            boolean z = false;
            SelectionTracker selectionTracker = this.messages;
            if (selectionTracker != null) {
                Iterator it2 = selectionTracker.getSelection().iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    } else if (((HistoryEntry) it2.next()).isFavorite()) {
                        z = true;
                        break;
                    }
                }
            }
            // With a favorite selected, deletion and finish run only from the confirm callback, so
            // the selection stays intact while the warning is shown.
            if (z) {
                Activity activity = this.activity;
                PinDialogs.showConfirmDialog(activity, activity.getString(R.string.QTN_WARNING_TITLE), this.activity.getString(R.string.FAVORITE_MESSAGE_DELETE_HISTORY_SELECTION_ALERT), () -> {
                    MessageActionCallback.this.deleteMessages(it);
                    actionMode.finish();
                });
            } else {
                // finish() right after this call is harmless to the dialog, because deleteMessages
                // has already copied the entries.
                deleteMessages(it);
                actionMode.finish();
            }
        } else if (itemId == R.id.contact_history_context_menu_info) {
            // Uses only the first selected message; onPrepareActionMode shows this item only for a
            // single selection.
            if (it.hasNext()) {
                Message2 message = (Message2) it.next();
                Intent intent = new Intent(this.activity, GroupMessageInfoActivity.class);
                intent.putExtra("_id", message.getId());
                intent.putExtra("message_body", message.getText());
                intent.putExtra("message_att_uuid", message.getContentId());
                intent.putExtra("message_mime_type", message.getContentType());
                this.activity.startActivity(intent);
            }
            actionMode.finish();
        } else if (itemId == R.id.contact_history_context_menu_forward) {
            // Forwards the first selected message by opening the contact selector with its
            // receiver id and timestamp in the extras.
            if (it.hasNext()) {
                HistoryEntry next = (HistoryEntry) it.next();
                Bundle bundle = new Bundle();
                bundle.putSerializable("actionType", ActionType.FORWARD_MESSAGE);
                bundle.putString("UUID", ((Message2) next).getReceiverId());
                bundle.putLong("MESSAGE_GROUP_ID_KEY", ((Message2) next).getTimestamp());
                Intent intent2 = new Intent(this.activity, ContactSelectorActivity_.class);
                intent2.putExtras(bundle);
                this.activity.startActivity(intent2);
            }
            actionMode.finish();
        } else if (itemId == R.id.set_favorite_item_menu) {
            // Marking favorites requires a PIN; without one the user is asked to enable it
            // instead.
            if (PinManager.getInstance().hasPin()) {
                Activity activity2 = this.activity;
                if (activity2 instanceof GroupChatActivity) {
                    ((GroupChatActivity) activity2).selectAllPlainMessages(true);
                }
            } else {
                Activity activity3 = this.activity;
                PinDialogs.showConfirmDialog(activity3, activity3.getString(R.string.PIN_ENABLE_PIN_BUTTON), activity3.getString(R.string.FAVORITE_MESSAGES_MANDATORY_PIN), new ActivityActionListener(activity3, 3));
            }
            actionMode.finish();
        } else if (itemId == R.id.set_not_favorite_item_menu) {
            Activity activity4 = this.activity;
            if (activity4 instanceof GroupChatActivity) {
                ((GroupChatActivity) activity4).selectAllPlainMessages(false);
            }
            actionMode.finish();
        } else {
            // Unknown items still close the mode but report the click as unhandled.
            actionMode.finish();
            return false;
        }
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Saved for the dialog callbacks, which only receive a DialogInterface.
        this.actionMode = actionMode;
        actionMode.getMenuInflater().inflate(R.menu.contact_history_context_menu, menu);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        // Runs whenever the mode ends, including after every finish() in onActionItemClicked.
        this.messages.clearSelection();
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Zero or several selected items: info and forward need exactly one message, so both are
        // hidden.
        if (this.messages.getSelection().size() != 1) {
            menu.findItem(R.id.contact_history_context_menu_info).setVisible(false);
            menu.findItem(R.id.contact_history_context_menu_forward).setVisible(false);
        } else {
            Iterator it = this.messages.getSelection().iterator();
            if (it.hasNext()) {
                HistoryEntry next = (HistoryEntry) it.next();
                String contentId = ((Message2) next).getContentId();
                // Status 0 stands for "no usable record"; it is also kept when the query fails.
                int i = 0;
                if (contentId != null) {
                    Cursor cursor = null;
                    try {
                        // A null cursor would throw a NullPointerException on moveToFirst, which
                        // the catch turns into status 0.
                        cursor = TransferDatabase.getInstance().queryByKey(contentId);
                        if (cursor.moveToFirst()) {
                            i = cursor.getInt(cursor.getColumnIndexOrThrow("file_status"));
                        }
                    } catch (Exception unused) {
                        // Closes the cursor on the error path before falling back to status 0.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        i = 0;
                    } catch (Throwable th) {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        throw th;
                    }
                    // Normal path: the cursor is closed after its status was read.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // forwarding is allowed for plain messages or attachments in file status 3, 6 or 7
                boolean z = (contentId == null || i == 3 || i == 6 || i == 7) && !((Message2) next).isFinal();
                // Example: a non-final message with an attachment in status 5 hides forward, while
                // a non-final message with no content id shows it.
                menu.findItem(R.id.contact_history_context_menu_forward).setVisible(z);
                // Info is forced visible only for messages that were not received; otherwise it
                // keeps its visibility from the inflated menu.
                if (!next.isReceived()) {
                    menu.findItem(R.id.contact_history_context_menu_info).setVisible(true);
                }
            }
        }
        return true;
    }
}
