/*
 * Serves GroupChatActivity in two ways. As a lifecycle Observer it shows or hides the history bar
 * whenever the conversation changes. As a confirm callback it requests the camera permission.
 */
package app.listeners;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.beta.R;

import app.model.Conversation;
import app.core.ConfirmCallback;

public final class GroupChatHistoryListener implements Observer, ConfirmCallback {
	public final GroupChatActivity activity;

	public GroupChatHistoryListener(GroupChatActivity a) {
		activity = a;
	}

	@Override
	public void onChanged(Object o) {
		Conversation model = (Conversation) o;
		int flag = GroupChatActivity.FLAG_NONE;
		ConstraintLayout searchTextOccurence_clayout = activity.findViewById(R.id.searchTextOccurence_clayout);
		// The history bar shows only when the conversation is non-null and read and the
		// search-result layout exists but is not shown; a null model or a missing layout hides it.
		boolean readAndNotSearching = model != null && model.isRead() && searchTextOccurence_clayout != null && !searchTextOccurence_clayout.isShown();
		int state = readAndNotSearching == false ? View.GONE : View.VISIBLE;
		activity.findViewById(R.id.group_chat_history_ll).setVisibility(state);
	}

	@Override
	public void onConfirm() {
		GroupChatActivity activity2 = activity;
		int flag2 = GroupChatActivity.FLAG_NONE;
		activity2.getClass();
		String[] permissions = {android.Manifest.permission.CAMERA};
		// The activity's permission-result callback receives this same request code.
		int cameraRequest = 0x1C3;
		ActivityCompat.requestPermissions(activity2, permissions, cameraRequest);
	}
}
