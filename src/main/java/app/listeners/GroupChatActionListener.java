/*
 * Click listener for a GroupChatActivity. Action code 0 shows the next search result, and any
 * other code runs the activity's location-permission handler.
 */
package app.listeners;

import android.view.View;

import com.garvirio.android.activity.GroupChatActivity;

public final class GroupChatActionListener implements View.OnClickListener {
	public final int action;
	public final GroupChatActivity activity;

	public GroupChatActionListener(GroupChatActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (this.action != 0) {
			GroupChatActivity.handleLocationPermission(this.activity);
			return;
		}
		GroupChatActivity.showNextSearchResult(this.activity);
	}
}
