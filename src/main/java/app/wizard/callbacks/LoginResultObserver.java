/*
 * Watches a login test result code and shows a non-cancelable alert on the user data test screen.
 * The code picks the message text. The dialog's single button hands the dialog and the code to
 * LoginRetryClickListener. The dialog is then sized to 80% of the visible window width on a
 * transparent background.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.wizard.ConfigurationWizardTestUserDataActivity;
import com.garvirio.beta.R;

public final class LoginResultObserver implements Observer {
    public final ConfigurationWizardTestUserDataActivity activity;

    public LoginResultObserver(ConfigurationWizardTestUserDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object result) {
        ConfigurationWizardTestUserDataActivity activity = this.activity;
        Integer loginResult = (Integer) result;
        int defaultFlag = ConfigurationWizardTestUserDataActivity.DEFAULT_FLAG;
        activity.getClass();
        // A null value shows no dialog at all.
        if (loginResult != null) {
            int result2 = loginResult.intValue();
            // Code 0 selects the success text, and codes 1 and 2 select the invalid-login text.
            // Those three codes are the only ones given a message.
            int messageRes = 0;
            if (result2 == 0) {
                messageRes = R.string.BB_TEXT_CONFIG_WIZARD_INPUT_DATA_OK;
            } else if (result2 == 1 || result2 == 2) {
                messageRes = R.string.BB_TEXT_CONFIG_WIZARD_INPUT_INVALID_LOGIN_DATA;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View layout = activity.getLayoutInflater().inflate(R.layout.generic_alert_layout, null);
            // The generic layout's title and divider are hidden, so only the message and the
            // button show.
            layout.findViewById(R.id.alert_title).setVisibility(View.GONE);
            layout.findViewById(R.id.alert_divider).setVisibility(View.GONE);
            builder.setView(layout);
            // Not cancelable, so neither Back nor a tap outside the dialog closes it.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            ((TextView) layout.findViewById(R.id.alert_text)).setText(messageRes);
            
            Button button = (Button) layout.findViewById(R.id.alert_confirm_btn);
            button.setText(R.string.BB_TEXT_CONTINUE);
            // The raw result code goes along with the dialog so the click handler can act on each
            // outcome.
            button.setOnClickListener(new LoginRetryClickListener(activity, dialog, result2));
            
            dialog.show();
            // Sizing happens after show() so the dialog window has its attributes. For example, a
            // visible frame 1080 pixels wide gives an 864-pixel dialog, and the height stays as it
            // was.
            Rect rect = new Rect();
            if (activity.getWindow() != null) {
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout((int) (((float) rect.width()) * 0.8f), dialog.getWindow().getAttributes().height);
                    // A transparent background lets the inflated layout draw its own frame instead
                    // of the default dialog frame.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }
            }
        }
    }
}
