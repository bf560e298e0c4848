/*
 * Runs the contextual action bar shown while history entries are selected. It inflates the context
 * menu, hides info and forward unless exactly one entry is selected, and routes each chosen item
 * to delete, info, favorite or forward handling. Every action reads the shared SelectionTracker.
 * Ending the mode clears that selection, so actions read it before calling mode.finish().
 */
package app.contacthistory;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.MessageInfoActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.core.ActionType;
import app.core.ConfirmCallback;
import app.core.PinDialogs;
import app.listeners.ActivityActionListener;
import app.storage.PinManager;
import app.upload.TransferDatabase;

import androidx.recyclerview.selection.DefaultSelectionTracker;
import androidx.recyclerview.selection.SelectionTracker;

import java.util.ArrayList;
import java.util.Iterator;

public final class ContactHistoryActionModeCallback implements ActionMode.Callback {

    private final Activity activity;
    private final SelectionTracker selection;

    /**
     * Collects the selection into a list and sets noRestriction to false once any entry is
     * received, is a call, or is a message in final status; both the list and the flag go to the
     * activity's delete dialog. Two sent messages not in final status keep the flag true, and
     * adding one received entry makes it false.
     */
    private void dispatchSelectedMessages() {
        final Iterator<HistoryEntry> it = selection.getSelection().iterator();
        boolean noRestriction = true;
        final ArrayList<HistoryEntry> messages = new ArrayList();
        while (it.hasNext()) {
            final HistoryEntry message = it.next();
            messages.add(message);
            if (noRestriction) {
                // The MessageEntry cast is reached only for entries that are neither received nor
                // calls, so such entries are expected to be messages.
                if (message.isReceived() || (message instanceof CallEntry) || ((MessageEntry) message).isFinalStatus()) {
                    noRestriction = false;
                }
            }
        }

        if (this.activity instanceof ContactHistoryActivity) {
            ((ContactHistoryActivity) this.activity).showDeleteMessagesDialog(messages, noRestriction);
        }
    }

    /**
     * Returning true lets the action mode start.
     */
    @Override
    public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        mode.getMenuInflater().inflate(R.menu.contact_history_context_menu, menu);
        return true;
    }

    @Override
    public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        final Iterator<HistoryEntry> it = selection.getSelection().iterator();
        final int itemId = item.getItemId();
        int hasSelectedFavorites = 1;
        // Delete scans the selection for a favorite entry; if one is found the user must confirm a
        // warning first, otherwise dispatch runs at once. Dispatch always comes before
        // mode.finish(), because finishing clears the selection that dispatch reads.
        if (itemId == R.id.contact_history_context_menu_delete) {
            SelectionTracker sel = selection;
            if (sel != null) {
                hasSelectedFavorites = 0;
                final Iterator favorites = sel.getSelection().iterator();
                while (favorites.hasNext()) {
                    if (((HistoryEntry) favorites.next()).isFavorite()) {
                        hasSelectedFavorites = 1;
                        break;
                    }
                }
            } else {
                hasSelectedFavorites = 0;
            }

            if (hasSelectedFavorites != 0) {
                PinDialogs.showConfirmDialog(
                        activity,
                        activity.getString(R.string.QTN_WARNING_TITLE),
                        activity.getString(R.string.FAVORITE_MESSAGE_DELETE_HISTORY_SELECTION_ALERT),
                        new ConfirmCallback() {
                            @Override
                            public final void onConfirm() {
                                ContactHistoryActionModeCallback.this.dispatchSelectedMessages();
                                mode.finish();
                            }
                        }
                );
            } else {
                this.dispatchSelectedMessages();
                mode.finish();
            }
            return false;
        } else if (itemId == R.id.contact_history_context_menu_info) {
            // Info opens message details for the first selected entry. onPrepareActionMode hides
            // this item for any other selection size, so that entry is the only one. Non-message
            // entries open nothing but still end the mode.
            if (it.hasNext()) {
                final HistoryEntry entry = it.next();
                if (entry instanceof MessageEntry) {
                    final MessageEntry message = (MessageEntry) entry;
                    final Intent intent = new Intent(activity, MessageInfoActivity.class);
                    intent.putExtra("message_status", message.getUuid());
                    activity.startActivity(intent);
                }
            }
            mode.finish();
            return true;
        } else if (itemId == R.id.set_favorite_item_menu) {
            // Favorites require a PIN. With one set, the activity marks the selected plain
            // messages; without one, only a dialog offering to enable a PIN appears and nothing is
            // marked here.
            PinManager pm = PinManager.getInstance();
            boolean hasPin = pm.hasPin();
            if (hasPin) {
                if (activity instanceof ContactHistoryActivity) {
                    ((ContactHistoryActivity) activity).setFavoriteForPlainMessages(true);
                }
            } else {
                PinDialogs.showConfirmDialog(
                        activity,
                        activity.getString(R.string.PIN_ENABLE_PIN_BUTTON),
                        activity.getString(R.string.FAVORITE_MESSAGES_MANDATORY_PIN),
                        new ActivityActionListener(activity, 3)
                );
            }
            mode.finish();
            return true;
        } else if (itemId == R.id.set_not_favorite_item_menu) {
            // Unmarking needs no PIN; the mode finishes only when the host is a
            // ContactHistoryActivity.
            if (activity instanceof ContactHistoryActivity) {
                ((ContactHistoryActivity) activity).setFavoriteForPlainMessages(false);
                mode.finish();
            }
            return true;
        } else if (itemId == R.id.contact_history_context_menu_forward && it.hasNext()) {
            final HistoryEntry entry = it.next();
            if (entry instanceof MessageEntry) {
                final MessageEntry message = (MessageEntry) entry;
                // Only a message with a non-empty body is forwarded, by opening the contact
                // selector with a FORWARD_MESSAGE action, its UUID and group id -1; the mode is
                // left open.
                if (!TextUtils.isEmpty(message.getBody())) {
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("actionType", ActionType.FORWARD_MESSAGE);
                    bundle.putString("UUID", message.getUuid());
                    bundle.putLong("MESSAGE_GROUP_ID_KEY", -1L);
                    final Intent intent2 = new Intent(activity, ContactSelectorActivity_.class);
                    intent2.putExtras(bundle);
                    activity.startActivity(intent2);
                    return true;
                }
            }
            // Non-message or empty-body entries leave the click unhandled.
            return false;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Info and forward act on one entry, so any selection size other than one hides them.
        if (selection.getSelection().size() != 1) {
            menu.findItem(R.id.contact_history_context_menu_info).setVisible(false);
            menu.findItem(R.id.contact_history_context_menu_forward).setVisible(false);
        } else {
            final Iterator<HistoryEntry> it = selection.getSelection().iterator();
            if (it.hasNext()) {
                final HistoryEntry entry = it.next();
                if (entry instanceof MessageEntry) {
                    final MessageEntry message = (MessageEntry) entry;
                    String attUuid = message.getAttUuid();
                    // Stays 0 when there is no transfer row or the query throws; since 0 is not an
                    // allowed status, forward then stays hidden for an attached message.
                    int fileStatus = 0;
                    if (attUuid != null) {
                        Cursor cursor = null;
                        try {
                            cursor = TransferDatabase.getInstance().queryByKey(attUuid);
                            if (cursor.moveToFirst()) {
                                fileStatus = cursor.getInt(cursor.getColumnIndexOrThrow("file_status"));
                            }
                        } catch (Exception ex) {
                            fileStatus = 0;
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }

                    boolean reset = false;
                    // For example, no attachment and a non-final message gives true, and
                    // file_status 6 also gives true, but a final-status message gives false in
                    // every case.
                    if ((attUuid == null || fileStatus == 3 || fileStatus == 6 || fileStatus == 7) && !message.isFinalStatus()) {
                        reset = true;
                    }

                    menu.findItem(R.id.contact_history_context_menu_forward).setVisible(reset);
                    // Info is set visible only for entries not received; for received ones its
                    // visibility is left as the menu had it.
                    if (!entry.isReceived()) {
                        menu.findItem(R.id.contact_history_context_menu_info).setVisible(true);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final void onDestroyActionMode(final ActionMode mode) {
        // Also runs after each mode.finish() above, so the selection is emptied whenever the mode
        // ends.
        this.selection.clearSelection();
    }

    public ContactHistoryActionModeCallback(final ContactHistoryActivity activity, final DefaultSelectionTracker selection) {
        this.activity = activity;
        this.selection = selection;
    }
}
