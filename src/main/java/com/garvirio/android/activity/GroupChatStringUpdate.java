package com.garvirio.android.activity;

public final class GroupChatStringUpdate implements Runnable {

 public final GroupChatActivity.GroupChatStateTarget target;

 public final String value;

 public GroupChatStringUpdate(GroupChatActivity.GroupChatStateTarget groupChatStateTarget, String str) {
  this.target = groupChatStateTarget;
  this.value = str;
 }

 @Override // java.lang.Runnable
 public final void run() {
  GroupChatActivity.GroupChatStateTarget groupChatStateTarget = this.target;
  String str = this.value;
  groupChatStateTarget.activity.chatAdapter.clearFileByUuid(str);
 }
}
