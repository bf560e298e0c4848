package com.garvirio.android.activity;

import androidx.appcompat.widget.SearchView;

final class GroupChatSearchListener implements SearchView.m_2 {
    final GroupChatActivity activity;

    GroupChatSearchListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(String newText) {
        if (newText.isEmpty()) {
            activity.chatAdapter.getFilter().filter(null);
        }
    }

    @Override
    public void b(String query) {
        activity.chatAdapter.getFilter().filter(query.toLowerCase());
    }
}
