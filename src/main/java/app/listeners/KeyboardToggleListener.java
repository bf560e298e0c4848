/*
 * Click listener for GroupChatActivity. Code 0 makes the virtual keyboard layout visible, and any
 * other code runs the video-capture permission handler.
 */
package app.listeners;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.beta.R;

public final class KeyboardToggleListener implements View.OnClickListener {
	public final int action;
	public final GroupChatActivity activity;

	public KeyboardToggleListener(GroupChatActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View clickedView) {
		if (this.action != 0) {
			GroupChatActivity.handleVideoCapturePermission(this.activity);
			return;
		}
		AppCompatActivity activity = this.activity;
		int i = GroupChatActivity.FLAG_NONE;
		View keyboardContainer = activity.findViewById(R.id.include_virtual_keyboard_layout);
		// isShown is also false when an ancestor is hidden. In that case, setting this view
		// visible alone leaves it off screen.
		if (!keyboardContainer.isShown()) {
			// 0 is View.VISIBLE.
			keyboardContainer.setVisibility(0);
		}
	}
}
