package app.contacthistory.ui;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.selection.SelectionTracker;

import com.garvirio.android.activity.FavoriteMessagesActivity;
import com.garvirio.beta.R;

/** Contextual action bar of the important messages: takes the selected messages off the list. */
public final class FavoriteMessagesMenuCallback implements ActionMode.Callback {
    private final FavoriteMessagesActivity activity;
    private final SelectionTracker selection;

    public FavoriteMessagesMenuCallback(FavoriteMessagesActivity activity, SelectionTracker selection) {
        this.activity = activity;
        this.selection = selection;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.favorite_messages_context_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.set_not_favorite_item_menu) {
            return false;
        }
        activity.deleteSelectedMessages();
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selection.clearSelection();
    }
}
