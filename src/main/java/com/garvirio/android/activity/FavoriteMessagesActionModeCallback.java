/*
 * Keeps the favorite messages list's contextual action mode in step with the selection tracker.
 * The activity's actionMode field records whether a mode is open, with null meaning closed. The
 * first selection starts the mode with a FavoriteMessagesMenuCallback, an empty selection finishes
 * it, and later changes update its menu and title.
 */
package com.garvirio.android.activity;

import app.contacthistory.ui.FavoriteMessagesMenuCallback;
import androidx.recyclerview.selection.SelectionTracker;
import com.garvirio.beta.R;

final class FavoriteMessagesActionModeCallback extends SelectionTracker.SelectionObserver<String> {
    final FavoriteMessagesActivity activity;

    @Override
    public final void onItemStateChanged(String str, boolean z) {
    }

    FavoriteMessagesActionModeCallback(FavoriteMessagesActivity favoriteMessagesActivity) {
        this.activity = favoriteMessagesActivity;
    }

    @Override
    public final void onSelectionChanged() {
        if (this.activity.selectionTracker.hasSelection() && this.activity.actionMode == null) {
            FavoriteMessagesActivity favoriteMessagesActivity = this.activity;
            FavoriteMessagesActivity favoriteMessagesActivity2 = this.activity;
            FavoriteMessagesMenuCallback favoriteMessagesMenuCallback = new FavoriteMessagesMenuCallback(favoriteMessagesActivity2, favoriteMessagesActivity2.selectionTracker);
            favoriteMessagesActivity.actionMode = favoriteMessagesActivity.getDelegate().startSupportActionMode(favoriteMessagesMenuCallback);
        } else if (!this.activity.selectionTracker.hasSelection() && this.activity.actionMode != null) {
            this.activity.actionMode.finish();
            this.activity.actionMode = null;
        } else if (this.activity.actionMode != null && this.activity.selectionTracker.getSelection().size() > 0) {
            // Example: with 3 items selected, the title is the ITEM_SELECTED format filled with 3.
            // This branch does not run on the call that opens the mode.
            this.activity.actionMode.getMenu().findItem(R.id.set_not_favorite_item_menu).setVisible(true);
            this.activity.actionMode.setTitle(String.format(this.activity.getString(R.string.ITEM_SELECTED), new Object[]{Integer.valueOf(this.activity.selectionTracker.getSelection().size())}));
        }
    }
}
