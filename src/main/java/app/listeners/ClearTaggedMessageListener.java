/*
 * Clears the tagged-message preview in the group chat screen. A click empties both text views
 * supplied at construction and then hides the tagged-message container found in the activity's
 * layout.
 */
package app.listeners;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.beta.R;

public final class ClearTaggedMessageListener implements View.OnClickListener {
	public final GroupChatActivity activity;
	public final TextView firstView;
	public final TextView secondView;

	public ClearTaggedMessageListener(GroupChatActivity activity, TextView firstView, TextView secondView) {
		this.activity = activity;
		this.firstView = firstView;
		this.secondView = secondView;
	}

	@Override
	public final void onClick(View v) {
		AppCompatActivity activity = this.activity;
		TextView senderView = this.firstView;
		TextView bodyView = this.secondView;
		int i = GroupChatActivity.FLAG_NONE;
		activity.getClass();
		// Both texts are emptied before hiding, so the container shows nothing stale if it is made
		// visible again.
		senderView.setText("");
		bodyView.setText("");
		View container = activity.findViewById(R.id.tagged_message_container_ll);
		// 8 is View.GONE, so the container also gives up its layout space rather than leaving a
		// blank gap.
		container.setVisibility(8);
	}
}
