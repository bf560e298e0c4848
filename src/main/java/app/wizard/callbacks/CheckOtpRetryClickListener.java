/*
 * Sends the user from the OTP check screen back to the OTP request screen and closes the check
 * screen.
 */
package app.wizard.callbacks;

import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

public final class CheckOtpRetryClickListener implements View.OnClickListener {
    public final SelfRegistrationCheckOtpActivity activity;

    public CheckOtpRetryClickListener(SelfRegistrationCheckOtpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SelfRegistrationCheckOtpActivity selfRegistrationCheckOtpActivity = this.activity;
        int i = SelfRegistrationCheckOtpActivity.DEFAULT_STATE;
        selfRegistrationCheckOtpActivity.getClass();
        // The request screen starts before finish(), so it replaces the check screen instead of
        // stacking on it, and Back does not return here.
        selfRegistrationCheckOtpActivity.startActivity(BaseFragmentActivity.createIntent(selfRegistrationCheckOtpActivity, SelfRegistrationAskOtpActivity.class));
        selfRegistrationCheckOtpActivity.finish();
    }
}
