/*
 * Click handler for the PIN screen's fingerprint button. It starts biometric authentication when
 * PinManager reports that this device can use it. Otherwise it hides the button.
 */
package app.listeners;

import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import pin.PinManager;

public final class FingerprintClickListener implements View.OnClickListener {

    public final FragmentActivity activity;
    public final Executor executor;

    public final ImageButton button;

    public FingerprintClickListener(FragmentActivity fragmentActivity, Executor executor, ImageButton imageButton) {
        this.activity = fragmentActivity;
        this.executor = executor;
        this.button = imageButton;
    }

    @Override
        public final void onClick(View view) {
        if (PinManager.getInstance().canUseBiometric(activity.getApplicationContext())) {
            BiometricUtils.start(activity, executor);
        } else {
            // Set to GONE so the button is no longer offered on this screen once biometrics are
            // found unusable.
            button.setVisibility(8);
        }
    }
}
