/*
 * Implements five callback interfaces so one instance can act as an activity-result callback,
 * LiveData observer, confirmation callback, mapping function or Play app-update success listener.
 * The action code chooses a branch only in onChanged and onActivityResult. apply, onSuccess and
 * onConfirm ignore the code and cast the target to a fixed type. The target's type must therefore
 * match the interface the instance is registered through, or the first callback throws
 * ClassCastException.
 */
package app.listeners;

import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import app.core.ActionType;
import app.core.ConfirmCallback;
import app.events.ServerEvent;
import app.groupchat.GroupChatAdapter;
import app.messaging.ContactViewModel;
import app.model.Conversation;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.MediaListActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.List;

public final class MultiResultHandler implements ActivityResultCallback, Observer, ConfirmCallback,
		Function, OnSuccessListener {
	// Selects which callback body runs; the target's type depends on it.
	public final int action;
	public final Object target;

	public MultiResultHandler(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onChanged(Object obj) {
		// Code 1 handles an ActionType for a ContactSelectorActivity_. Code 2 forwards a
		// ServerEvent to GroupInfoActivity. Any other code, 0 included, treats the value as a
		// media list.
		switch (action) {
		case 1: {
			ContactSelectorActivity_ activity = (ContactSelectorActivity_) target;
			ActionType actionType = (ActionType) obj;
			int i = ContactSelectorActivity_.EMPTY_COUNT;
			activity.getClass();
			// Any other ActionType, and null, leaves the activity open with no effect.
			if (actionType == ActionType.FORWARD_MESSAGE) {
				// 0 is Toast.LENGTH_SHORT.
				Toast.makeText(activity, R.string.MESSAGES_SENT, 0).show();
				activity.finish();
			} else if (actionType == ActionType.SHARE) {
				Intent intent = new Intent(activity, MainActivity.class);
				// 32768 is Intent.FLAG_ACTIVITY_CLEAR_TASK.
				intent.setFlags(32768);
				intent.putExtra("TAB_INDEX", 3);
				activity.startActivity(intent);
				activity.finish();
			}
			return;
		}
		case 2:
			GroupInfoActivity.handleOperationError((GroupInfoActivity) target, (ServerEvent) obj);
			return;
		default:
			MediaListActivity.onMediaLoaded((MediaListActivity) target, (List) obj);
			return;
		}
	}

	@Override
	public final void onActivityResult(Object obj) {
		// Code 0 routes the result to CallProgressActivity, and every other code routes it to
		// ContactHistoryActivity.
		switch (action) {
		case 0:
			CallProgressActivity.handleContactResult((CallProgressActivity) target, (ActivityResult) obj);
			return;
		default:
			ContactHistoryActivity.onMapLocationSent((ContactHistoryActivity) target, (ActivityResult) obj);
			return;
		}
	}

	@Override
	public final Object apply(Object obj) {
		// Whatever ContactViewModel.setContact returns becomes the mapped value.
		return ContactViewModel.setContact((ContactViewModel) target, (Conversation) obj);
	}

	@Override
	public final void onSuccess(Object updateTask) {
		((MainActivity) target).startUpdateFlow((AppUpdateInfo) updateTask);
	}

	@Override
	public final void onConfirm() {
		GroupChatAdapter.openSecurityPreferences((GroupChatAdapter) target);
	}
}
