package com.garvirio.android.activity;

public final class GroupChatLongUpdate implements Runnable {

 public final GroupChatActivity.GroupChatUpdateTarget target;

 public final Long value;

 public GroupChatLongUpdate(GroupChatActivity.GroupChatUpdateTarget groupChatUpdateTarget, Long value) {
  this.target = groupChatUpdateTarget;
  this.value = value;
 }

 @Override // java.lang.Runnable
 public final void run() {
  GroupChatActivity.GroupChatUpdateTarget groupChatUpdateTarget = this.target;
  Long value = this.value;
  groupChatUpdateTarget.activity.chatAdapter.removeMessage(value);
 }
}
