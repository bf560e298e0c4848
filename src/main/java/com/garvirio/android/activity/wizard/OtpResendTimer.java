/*
 * Counts down the wait before an OTP can be resent. It shows the remaining whole seconds once per
 * second and re-enables the resend control when time runs out.
 */
package com.garvirio.android.activity.wizard;

import android.os.CountDownTimer;

final class OtpResendTimer extends CountDownTimer {
    final SelfRegistrationCheckOtpActivity activity;

    @Override
    public final void onFinish() {
        SelfRegistrationCheckOtpActivity owner = this.activity;
        owner.resendView.setEnabled(true);
        owner = this.activity;
        // Clearing the text hides the countdown once resend is available again.
        owner.resendTimerView.setText("");
        this.cancel();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Integer division truncates, so 29999 ms left shows as 29.
        long seconds = millisUntilFinished / 1000L;
        SelfRegistrationCheckOtpActivity owner = this.activity;
        CharSequence text = String.valueOf(seconds);
        owner.resendTimerView.setText(text);
    }

    OtpResendTimer(SelfRegistrationCheckOtpActivity activity, long millisInFuture) {
        super(millisInFuture, 1000L);
        this.activity = activity;
    }
}
