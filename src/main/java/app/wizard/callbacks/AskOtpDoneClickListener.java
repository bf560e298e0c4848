/*
 * Closes the OTP request dialog and leaves self-registration for the main screen.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;

public final class AskOtpDoneClickListener implements View.OnClickListener {
    public final SelfRegistrationAskOtpActivity activity;
    public final AlertDialog dialog;

    public AskOtpDoneClickListener(SelfRegistrationAskOtpActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        SelfRegistrationAskOtpActivity selfRegistrationAskOtpActivity = this.activity;
        AlertDialog alertDialog = this.dialog;
        int i = SelfRegistrationAskOtpActivity.DEFAULT_STATE;
        selfRegistrationAskOtpActivity.getClass();
        // The dialog is dismissed first so it does not outlive its activity's window once finish()
        // runs.
        alertDialog.dismiss();
        // The main screen starts before finish(), so the registration screen leaves the back stack
        // and Back cannot return to it.
        selfRegistrationAskOtpActivity.startActivity(BaseFragmentActivity.createIntent(selfRegistrationAskOtpActivity, MainActivity.class));
        selfRegistrationAskOtpActivity.finish();
    }
}
