/*
 * Click listener choosing by action code: code 0 opens the document picker, and every other code
 * reveals the virtual keyboard layout.
 */
package app.contacthistory;

import android.view.View;

import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

public final class VirtualKeyboardClickListener implements View.OnClickListener {
    public final int action;
    public final ContactHistoryActivity activity;

    public VirtualKeyboardClickListener(ContactHistoryActivity contactHistoryActivity, int i) {
        this.action = i;
        this.activity = contactHistoryActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ContactHistoryActivity.openDocumentPicker(this.activity);
                return;
            default:
                ContactHistoryActivity contactHistoryActivity2 = this.activity;
                int i2 = ContactHistoryActivity.FLAG_NONE;
                View findViewById = contactHistoryActivity2.findViewById(R.id.include_virtual_keyboard_layout);
                // isShown also checks ancestors, so the layout is set VISIBLE whenever it or any
                // parent is not visible, and a keyboard already on screen is left untouched.
                if (!findViewById.isShown()) {
                    findViewById.setVisibility(View.VISIBLE);
                    return;
                }
                return;
        }
    }
}
