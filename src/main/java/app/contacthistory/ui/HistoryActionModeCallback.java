package app.contacthistory.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.selection.SelectionTracker;

import com.garvirio.beta.R;

import java.util.ArrayList;

import app.contactpicker.HistoryKind;

/**
 * Contextual action bar of the call log and message list: deletes the conversations of the selected rows.
 * A row's key is its phone number (or group id) followed by 0 for calls, 1 for messages, 2 for groups.
 */
public final class HistoryActionModeCallback implements ActionMode.Callback {
    private final Activity activity;
    private final SelectionTracker<String> selection;
    private final boolean isCallHistory;

    public HistoryActionModeCallback(Activity activity, SelectionTracker selection, boolean isCallHistory) {
        this.activity = activity;
        this.selection = selection;
        this.isCallHistory = isCallHistory;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.call_log_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.call_log_menu_delete) {
            return false;
        }
        final ArrayList<String> keys = new ArrayList<>();
        for (String key : selection.getSelection()) {
            keys.add(key);
        }
        new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme)
                .setTitle(isCallHistory ? R.string.DELETE_CALL_HISTORY_CONFIRMATION_TEXT
                        : R.string.DELETE_MESSAGE_HISTORY_CONFIRMATION_TEXT)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    deleteConversations(keys);
                    mode.finish();
                })
                .show();
        return true;
    }

    private static void deleteConversations(ArrayList<String> keys) {
        HistoryCache cache = HistoryCache.getInstance();
        for (String key : keys) {
            String id = key.substring(0, key.length() - 1);
            switch (key.charAt(key.length() - 1)) {
                case '0':
                    cache.deleteHistory(id, HistoryKind.CALL_HISTORY);
                    break;
                case '1':
                    cache.deleteHistory(id, HistoryKind.MESSAGE_HISTORY);
                    break;
                default:
                    cache.deleteEntryById(Long.parseLong(id));
                    break;
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selection.clearSelection();
    }
}
