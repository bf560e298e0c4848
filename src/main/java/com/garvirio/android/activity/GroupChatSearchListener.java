/*
 * Filters the group chat adapter only on submit, with the query in lowercase, and passes null once
 * the query text is cleared; both callbacks return false so the search view keeps its default
 * handling.
 */
package com.garvirio.android.activity;

import androidx.appcompat.widget.SearchView;

final class GroupChatSearchListener implements SearchView.OnQueryTextListener {
    final GroupChatActivity activity;

    GroupChatSearchListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            activity.chatAdapter.getFilter().filter(null);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.chatAdapter.getFilter().filter(query.toLowerCase());
        return false;
    }
}
