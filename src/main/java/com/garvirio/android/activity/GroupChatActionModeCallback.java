/*
 * Keeps the group chat's contextual action bar in step with the message selection. The first
 * selection starts action mode with a message action callback, clearing the selection ends it, and
 * any other change refreshes it.
 */
package com.garvirio.android.activity;

import androidx.recyclerview.selection.SelectionTracker;

import app.chat.menu.MessageActionCallback;

import com.garvirio.beta.R;

/**
 * action listener di selection sulla chat multipla;
 * Intercetta gli eventi di selezione di un item nella recyclerview
 * regola la barra di azioni.
 */

 final class GroupChatActionModeCallback extends SelectionTracker.SelectionObserver {
    final GroupChatActivity activity;

    GroupChatActionModeCallback(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged() {
        // The stored actionMode reference works as the flag that action mode is active, so it must
        // be set to null after finish or no new mode would ever start.
        if (activity.selectionTracker.hasSelection() && activity.actionMode == null) {
            MessageActionCallback actionCallback =
                    new MessageActionCallback(activity, activity.selectionTracker);
            activity.actionMode = activity.getDelegate().startSupportActionMode(actionCallback);
        } else if (!activity.selectionTracker.hasSelection() && activity.actionMode != null) {
            activity.actionMode.finish();
            activity.actionMode = null;
        } else if (activity.actionMode != null) {
            GroupChatActivity.updateFavoriteMenu(activity);
            activity.actionMode.invalidate();

            // The info and forward items are hidden whenever the selection is not exactly one
            // message.
            if (activity.selectionTracker.getSelection().size() != 1) {
                activity.actionMode.getMenu().findItem(R.id.contact_history_context_menu_info).setVisible(false);
                activity.actionMode.getMenu().findItem(R.id.contact_history_context_menu_forward).setVisible(false);
            }
        }
    }
}
