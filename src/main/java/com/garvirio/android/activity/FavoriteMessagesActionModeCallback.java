package com.garvirio.android.activity;

import app.contacthistory.ui.FavoriteMessagesMenuCallback;
import selection.ActionModeUtils;
import com.garvirio.beta.R;

final class FavoriteMessagesActionModeCallback extends ActionModeUtils.UpdateCallback<String> {
    final FavoriteMessagesActivity activity;

    @Override
    public final void onItemChanged(String str, boolean z) {
    }

    FavoriteMessagesActionModeCallback(FavoriteMessagesActivity favoriteMessagesActivity) {
        this.activity = favoriteMessagesActivity;
    }

    @Override
    public final void onSelectionUpdated() {
        if (this.activity.selectionTracker.hasSelection() && this.activity.actionMode == null) {
            FavoriteMessagesActivity favoriteMessagesActivity = this.activity;
            FavoriteMessagesActivity favoriteMessagesActivity2 = this.activity;
            FavoriteMessagesMenuCallback favoriteMessagesMenuCallback = new FavoriteMessagesMenuCallback(favoriteMessagesActivity2, favoriteMessagesActivity2.selectionTracker);
            favoriteMessagesActivity.actionMode = favoriteMessagesActivity.getDelegate().startSupportActionMode(favoriteMessagesMenuCallback);
        } else if (!this.activity.selectionTracker.hasSelection() && this.activity.actionMode != null) {
            this.activity.actionMode.finish();
            this.activity.actionMode = null;
        } else if (this.activity.actionMode != null && this.activity.selectionTracker.getSelection().size() > 0) {
            this.activity.actionMode.getMenu().findItem(R.id.set_not_favorite_item_menu).setVisible(true);
            this.activity.actionMode.setTitle(String.format(this.activity.getString(R.string.ITEM_SELECTED), new Object[]{Integer.valueOf(this.activity.selectionTracker.getSelection().size())}));
        }
    }
}
