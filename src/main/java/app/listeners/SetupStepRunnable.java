/*
 * Runs the setup step chosen by kind: 0 reveals the license done button, 1 enables the continue
 * button on the OTP registration screen, and any other value starts looping playback on the
 * AudioPlayer in target. Target must match the type its kind expects, or the cast throws.
 */
package app.listeners;

import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationAskOtpActivity;
import com.garvirio.beta.R;

import audio.AudioPlayer;

public final class SetupStepRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public void run() {
		switch (kind) {
		case 0:
			LicenseStatusActivity l = (LicenseStatusActivity) target;
			int flag = LicenseStatusActivity.DEFAULT_FLAG;
			l.findViewById(R.id.license_done_button).setVisibility(0);
			return;
		case 1: SelfRegistrationAskOtpActivity.enableContinueButton((SelfRegistrationAskOtpActivity)target); return;
		default: AudioPlayer.playLoop((AudioPlayer)target); return;
		}
	}

	public SetupStepRunnable(Object t, int k) {
		kind = k;
		target = t;
	}
}
