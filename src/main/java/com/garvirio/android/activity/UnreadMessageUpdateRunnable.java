package com.garvirio.android.activity;

import android.view.View;
import android.widget.TextView;

import app.contacthistory.ui.HistoryEntry;
import com.garvirio.beta.R;

public final class UnreadMessageUpdateRunnable implements Runnable {
    public final HistoryEntry message;
    public final boolean scroll;
    public final GroupChatActivity.GroupChatMessageHandler owner;

    public UnreadMessageUpdateRunnable(GroupChatActivity.GroupChatMessageHandler groupChatMessageHandler, HistoryEntry historyEntry, boolean z) {
        this.owner = groupChatMessageHandler;
        this.message = historyEntry;
        this.scroll = z;
    }

    @Override
    public final void run() {
        this.owner.activity.chatAdapter.addMessage(this.message);
        if (this.message.isReceived() && !this.scroll) {
            owner.activity.unreadIndex = owner.activity.unreadIndex + 1;
            owner.activity.findViewById(R.id.clayout_unread_msg).setVisibility(View.VISIBLE);
            ((TextView) owner.activity.findViewById(R.id.txv_unreadMsg)).setText(String.valueOf(owner.activity.unreadIndex));
        } else {
            owner.activity.findViewById(R.id.clayout_unread_msg).setVisibility(View.GONE);
            owner.activity.messageList.smoothScrollToPosition(owner.activity.items.size() - 1);
        }
        GroupChatActivity.updateHistoryView(owner.activity, true);
    }
}
