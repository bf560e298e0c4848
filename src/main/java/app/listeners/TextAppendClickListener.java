/*
 * Click listener for the group chat screen. Code 0 appends a space and a symbol to the chat text
 * view, leaving at most one symbol at its end. Any other code asks GroupChatActivity for a delayed
 * scroll to the bottom.
 */
package app.listeners;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.beta.R;

public final class TextAppendClickListener implements android.view.View.OnClickListener {
	public final int action;
	public final GroupChatActivity activity;

	public TextAppendClickListener(GroupChatActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View clickedView) {
		switch (action) {
		case 0:
			AppCompatActivity activity = this.activity;
			int i = GroupChatActivity.FLAG_NONE;
			TextView chatView = (TextView) activity.findViewById(R.id.contact_history_chat_text_view);
			// The line count before the change is kept so scrolling happens only when the append
			// actually wrapped onto a new line.
			int previousLineCount = chatView.getLineCount();
			String text = chatView.getText().toString();
			// The symbol is a single char, so trimming the last character strips exactly one
			// trailing copy of it.
			String symbol = "\u20ec";
			// Drop a trailing symbol before appending a fresh one.
			if (text.endsWith(symbol)) {
				text = text.substring(0, text.length() - 1);
			}
			// For example, the text "hi" becomes "hi " followed by the symbol.
			String updatedText = text.concat(" ").concat(symbol);
			chatView.setText(updatedText);
			int currentLineCount = chatView.getLineCount();
			// Scrolls by one line only once the text exceeds six lines and the append changed the
			// count. Going from 6 to 7 lines scrolls, while staying at 8 lines does not.
			if (currentLineCount > 6 && currentLineCount != previousLineCount) {
				chatView.scrollBy(0, chatView.getLineHeight());
			}
			return;
		default:
			GroupChatActivity.scrollToBottomDelayed(this.activity);
			return;
		}
	}
}
