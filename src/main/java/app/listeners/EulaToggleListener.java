/*
 * On every check change of its widget, tells EulaActivity to refresh its privacy state; neither
 * the widget nor the new value is passed along.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.garvirio.android.activity.EulaActivity;

public final class EulaToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final EulaActivity activity;

	public void onCheckedChanged(CompoundButton widget, boolean isChecked) {
		EulaActivity.refreshPrivacyState(activity);
		return;
	}

	public EulaToggleListener(EulaActivity a) {
		activity = a;
	}
}
