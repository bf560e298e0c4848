package com.garvirio.android.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

final class GroupChatScrollListener extends RecyclerView.OnScrollListener {
    final GroupChatActivity activity;

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (this.activity.isAtBottom()) {
            this.activity.findViewById(R.id.clayout_unread_msg).setVisibility(8);
            GroupChatActivity.clearUnreadMessages(this.activity);
        }
    }

    GroupChatScrollListener(GroupChatActivity groupChatActivity) {
        this.activity = groupChatActivity;
    }
}
