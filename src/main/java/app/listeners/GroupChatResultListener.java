/*
 * Serves a GroupChatActivity in two roles. As an activity-result callback it forwards each result
 * to handleCameraResult. As a confirmation callback it requests the camera runtime permission.
 */
package app.listeners;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;

import app.core.ConfirmCallback;

import com.garvirio.android.activity.GroupChatActivity;

public final class GroupChatResultListener implements ActivityResultCallback, ConfirmCallback {
	public final GroupChatActivity activity;

	public GroupChatResultListener(GroupChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onActivityResult(Object activityResult) {
		GroupChatActivity.handleCameraResult(this.activity, (ActivityResult) activityResult);
	}

	@Override
	public final void onConfirm() {
		GroupChatActivity activity = this.activity;
		int i = GroupChatActivity.FLAG_NONE;
		activity.getClass();
		String[] permissions = { "android.permission.CAMERA" };
		// 443 is the request code. The activity's permission-result handling must check for the
		// same value to receive the user's answer.
		ActivityCompat.requestPermissions(activity, permissions, 443);
	}
}
