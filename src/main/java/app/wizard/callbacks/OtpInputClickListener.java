/*
 * Dispatches a click to one of two static handlers by kind. Kind 0 asks the self-registration
 * screen to request an OTP with a string and an alert dialog. Any other kind hands a seek bar, a
 * text view and a button to FileOpener.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;

import app.core.FileOpener;

public final class OtpInputClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback first;
    public final Object label;
    public final KeyEvent.Callback second;

    /**
     * The argument order is kind, first, second, label. For kind 0, label must be a String and
     * second an AlertDialog. Otherwise, label must be a TextView and second a Button.
     */
    public OtpInputClickListener(int kind, KeyEvent.Callback first, KeyEvent.Callback second, Object label) {
        this.kind = kind;
        this.first = first;
        this.label = label;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                SelfRegistrationAskOtpActivity.requestOtp((SelfRegistrationAskOtpActivity) this.first, (String) this.label, (AlertDialog) this.second);
                break;
            }
            default: {
                FileOpener.onButtonClick((SeekBar) this.first, (TextView) this.label, (Button) this.second);
            }
        }
    }
}
