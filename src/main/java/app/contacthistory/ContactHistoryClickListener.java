/*
 * Click listener that routes a tap to one of two static actions on the history activity, chosen by
 * the action code given at construction.
 */
package app.contacthistory;

import android.view.View;

import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

public final class ContactHistoryClickListener implements View.OnClickListener {
    public final int action;
    public final ContactHistoryActivity activity;

    public ContactHistoryClickListener(ContactHistoryActivity contactHistoryActivity, int i) {
        this.action = i;
        this.activity = contactHistoryActivity;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 opens photo capture; every other value removes the last character, so unknown
        // codes fall through to that default.
        switch (this.action) {
            case 0:
                ContactHistoryActivity.openPhotoCapture(this.activity);
                return;
            default:
                ContactHistoryActivity.removeLastCharacter(this.activity);
                return;
        }
    }
}
