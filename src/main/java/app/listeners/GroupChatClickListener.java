/*
 * Click listener for a GroupChatActivity. Action code 0 steps back to the previous search result,
 * while any other code hands off to the camera-permission handler.
 */
package app.listeners;

import android.view.View;

import com.garvirio.android.activity.GroupChatActivity;

public final class GroupChatClickListener implements View.OnClickListener {
	public final int action;
	public final GroupChatActivity activity;

	public GroupChatClickListener(GroupChatActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (this.action != 0) {
			GroupChatActivity.handleCameraPermission(this.activity);
			return;
		}
		GroupChatActivity.showPreviousSearchResult(this.activity);
	}
}
