/*
 * Click handler for a group chat. actionId 0 toggles the case of the chat's on-screen keyboard;
 * any other value opens GroupInfoActivity for the current thread.
 */
package com.garvirio.android.activity;

import android.content.Intent;
import android.view.View;

public final class GroupChatInfoClickListener implements View.OnClickListener {
    public final int actionId;
    public final GroupChatActivity activity;

    public GroupChatInfoClickListener(final GroupChatActivity activity, final int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.actionId) {
            case 0:
                // The toggle itself is done by GroupChatActivity; this branch only forwards to it.
                GroupChatActivity.toggleAllKeyboardCase(this.activity);
                return;
            default:
                final GroupChatActivity activity = this.activity;
                final int flag_NONE = GroupChatActivity.FLAG_NONE;
                activity.getClass();
                final Intent intent = new Intent(activity, GroupInfoActivity.class);
                // The thread id and subject are sent as "id" and "name", and "activityName" names
                // the caller for GroupInfoActivity.
                intent.putExtra("id", activity.viewModel.getThreadId());
                intent.putExtra("name", activity.viewModel.getSubject());
                intent.putExtra("activityName", "GroupChatActivity");
                activity.startActivity(intent);
        }
    }
}
