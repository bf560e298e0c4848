/*
 * On every change of the watched checkbox, asks EulaActivity to recompute its terms state; the new
 * checked value itself is not passed on.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.garvirio.android.activity.EulaActivity;

public final class EulaCheckedListener implements CompoundButton.OnCheckedChangeListener {
	public final EulaActivity activity;

	public void onCheckedChanged(CompoundButton w, boolean isChecked) {
		EulaActivity.refreshTermsState(activity);
	}

	public EulaCheckedListener(EulaActivity a) {
		activity = a;
	}
}
