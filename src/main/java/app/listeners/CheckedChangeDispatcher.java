/*
 * Forwards a compound button's new checked state to one of two static handlers, chosen by the
 * action code given at construction.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;

public final class CheckedChangeDispatcher implements android.widget.CompoundButton.OnCheckedChangeListener {
	public final int action;
	public final Object target;

	public CheckedChangeDispatcher(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Code 0 expects a MainActivity target, and every other code expects a
		// SecurityPreferencesFragment. A mismatched pair fails with ClassCastException on the
		// first toggle.
		switch (action) {
		case 0:
			MainActivity.storePinSuggestionFlag((MainActivity) target, isChecked);
			return;
		default:
			SecurityPreferencesFragment.setHyperlinkEnabled((SecurityPreferencesFragment) target, isChecked);
			return;
		}
	}
}
