/*
 * Click listener with two behaviours picked by the action code. Code 0 swaps which of two keyboard
 * containers is visible and relabels the clicked button; every other code calls the activity's
 * scrollToNextOccurrence.
 */
package app.contacthistory;

import android.view.View;
import android.widget.TextView;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

public final class KeyboardModeClickListener implements View.OnClickListener {
    public final int action;
    public final ContactHistoryActivity activity;

    public KeyboardModeClickListener(ContactHistoryActivity contactHistoryActivity, int i) {
        this.action = i;
        this.activity = contactHistoryActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ContactHistoryActivity contactHistoryActivity = this.activity;
                int i = ContactHistoryActivity.FLAG_NONE;
                View findViewById = contactHistoryActivity.findViewById(R.id.container_1);
                View findViewById2 = contactHistoryActivity.findViewById(R.id.container_2);
                // If the first container is visible, it is hidden, the second is shown and the
                // button is labelled with the letters text; otherwise the reverse happens with the
                // chars text. A first container that is INVISIBLE rather than VISIBLE counts as
                // hidden and is made visible. The clicked view must be a TextView for the relabel
                // cast.
                if (findViewById.getVisibility() == View.VISIBLE) {
                    findViewById.setVisibility(View.GONE);
                    findViewById2.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(R.string.BUTTON_LETTERS_LABEL);
                    return;
                }
                findViewById.setVisibility(View.VISIBLE);
                findViewById2.setVisibility(View.GONE);
                ((TextView) view).setText(R.string.BUTTON_CHARS_LABEL);
                return;
            default:
                ContactHistoryActivity.scrollToNextOccurrence(this.activity);
                return;
        }
    }
}
