/*
 * Run as a deferred task, it taps the stored button in code and then re-enables it.
 */
package app.wizard.callbacks;

import android.widget.Button;

import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;

public final class ButtonClickRunnable implements Runnable {
    public final Button button;

    public ButtonClickRunnable(Button button) {
        this.button = button;
    }

    @Override
    public final void run() {
        Button button = this.button;
        int i = SelfRegistrationCheckOtpActivity.DEFAULT_STATE;
        // performClick calls the click listener directly, before setEnabled makes the button
        // respond to taps again.
        button.performClick();
        button.setEnabled(true);
    }
}
