/*
 * Passes each checked-state change of a compound button to MainActivity.storeBiometricFeatureFlag,
 * together with the activity it was built for.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.garvirio.android.activity.MainActivity;

public final class MainActivityCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	public final MainActivity activity;

	public MainActivityCheckListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
		MainActivity.storeBiometricFeatureFlag(this.activity, enabled);
	}
}
