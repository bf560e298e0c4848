/*
 * Wraps a single call that refreshes one chat message's state in the group chat adapter, which is
 * reached through the updater's activity. This lets that call be handed on as a Runnable.
 */
package com.garvirio.android.activity;

import app.model.ChatMessage;

public final class ChatMessageRefreshRunnable implements Runnable {
    public final ChatMessage message;
    public final GroupChatActivity.GroupChatMessageUpdater owner;

    public ChatMessageRefreshRunnable(GroupChatActivity.GroupChatMessageUpdater groupChatMessageUpdater, ChatMessage chatMessage) {
        this.owner = groupChatMessageUpdater;
        this.message = chatMessage;
    }

    @Override
    public final void run() {
        this.owner.activity.chatAdapter.updateMessageState(this.message);
    }
}
