/*
 * Fires once when the push-call wait runs out: marks the request timed out so late key responses
 * are dropped, then sends the held-back '#' DTMF.
 */
package app.contactpicker;

import android.os.CountDownTimer;

import app.call2.CallHandler;

/**
 * CountDown Timer to detect Server Response On Push Call
 */
final class ResponseTimeoutTimer extends CountDownTimer {

    @Override
    public void onFinish() {
        DialPadFragment.serverTimedOut = true;
        CallHandler.getInstance().sendDtmf("#");
    }

	ResponseTimeoutTimer(long millisInFuture) {
		// Ticks every second; onTick does nothing.
		super(millisInFuture, 1000);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
