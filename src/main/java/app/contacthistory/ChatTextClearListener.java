/*
 * Clears the chat text view on a long press, clicks the shift button when the a key's label is
 * lowercase "a", and scrolls the cleared text back to the top.
 */
package app.contacthistory;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

public final class ChatTextClearListener implements View.OnLongClickListener {
    public final ContactHistoryActivity activity;

    public ChatTextClearListener(ContactHistoryActivity contactHistoryActivity) {
        this.activity = contactHistoryActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        ContactHistoryActivity activity = this.activity;
        int i = ContactHistoryActivity.FLAG_NONE;
        TextView textView = (TextView) activity.findViewById(R.id.contact_history_chat_text_view);
        textView.setText("");
        if (((Button) activity.findViewById(R.id.button_a)).getText().toString().equals("a")) {
            activity.findViewById(R.id.button_shift).performClick();
        }
        textView.scrollTo(0, 0);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
