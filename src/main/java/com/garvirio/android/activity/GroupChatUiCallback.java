package com.garvirio.android.activity;

import app.core.ConfirmCallback;

final class GroupChatUiCallback implements ConfirmCallback {

 final GroupChatActivity activity;

 final boolean withDetails;

 GroupChatUiCallback(GroupChatActivity groupChatActivity, boolean withDetails) {
  this.activity = groupChatActivity;
  this.withDetails = withDetails;
 }

 @Override // app.core.ConfirmCallback
 public final void onConfirm() {
  GroupChatActivity groupChatActivity = this.activity;
  groupChatActivity.viewModel.markRead();
  if (this.withDetails) {
   groupChatActivity.viewModel.clearMessages();
  }
 }
}
