/*
 * A long press clears the typed chat text and returns the on-screen keyboard's shift key to its
 * default state. It then scrolls the chat text view back to its start.
 */
package app.listeners;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.beta.R;

public final class GroupChatLongClickListener implements View.OnLongClickListener {
	public final GroupChatActivity activity;

	public GroupChatLongClickListener(GroupChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View v) {
		AppCompatActivity activity = this.activity;
		int i = GroupChatActivity.FLAG_NONE;
		TextView chatView = (TextView) activity.findViewById(R.id.contact_history_chat_text_view);
		chatView.setText("");
		// Button A's current label is the probe for the virtual keyboard's case.
		Button buttonA = (Button) activity.findViewById(R.id.button_a);
		// Lower-case keys showing means shift is off; press it to restore the default state.
		if (buttonA.getText().toString().equals("a")) {
			activity.findViewById(R.id.button_shift).performClick();
		}
		// Scrolling to the origin undoes any offset left from the longer text that was just
		// cleared.
		chatView.scrollTo(0, 0);
		// Returning true consumes the long press, so no ordinary click fires on the same view
		// afterwards.
		return true;
	}
}
