package com.garvirio.android.activity;

import app.core.ConfirmCallback;

final class GroupChatDeleteConfirmListener implements ConfirmCallback {
    final GroupChatActivity activity;
    final boolean clearMessages;

    GroupChatDeleteConfirmListener(GroupChatActivity activity, boolean clearMessages) {
        this.activity = activity;
        this.clearMessages = clearMessages;
    }

    // favourite messages too: the history goes once the user confirms
    @Override
    public final void onConfirm() {
        activity.viewModel.markRead();
        if (clearMessages) {
            activity.viewModel.clearMessages();
        }
    }
}
