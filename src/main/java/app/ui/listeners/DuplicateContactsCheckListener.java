/*
 * Saves the switch's new checked state under ApplicationSettings.DuplicateContacts each time it
 * changes. The value goes straight to the preferences singleton, whatever button raised the event.
 */
package app.ui.listeners;

import android.widget.CompoundButton;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;

public final class DuplicateContactsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SipSettingsHelper settings;

    public DuplicateContactsCheckListener(SipSettingsHelper settings) {
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {
        AppPreferences.getInstance().put(_isChecked, "ApplicationSettings.DuplicateContacts");
    }
}
