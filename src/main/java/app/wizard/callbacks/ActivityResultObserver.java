/*
 * Routes two kinds of callback to static handlers on wizard screens: an activity result goes to
 * the biometric intro screen, and an observed value goes to the OTP request screen. The one stored
 * activity is cast to the screen that owns each callback, so an instance must be built with the
 * activity matching how it is registered.
 */
package app.wizard.callbacks;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;

public final class ActivityResultObserver implements ActivityResultCallback, Observer {
    public final BaseFragmentActivity activity;

    public ActivityResultObserver(BaseFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        EnableBiometricIntroActivity.continueOnResult((EnableBiometricIntroActivity) this.activity, activityResult);
    }

    @Override
    public final void onChanged(Object value) {
        // A null value reaches the handler as a null Integer.
        SelfRegistrationAskOtpActivity.onOtpRequestResult((SelfRegistrationAskOtpActivity) this.activity, (Integer) value);
    }
}
