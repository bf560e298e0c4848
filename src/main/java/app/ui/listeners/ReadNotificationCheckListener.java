/*
 * Writes the switch's checked state to the app preferences under
 * ApplicationSettings.messagingReadNotificationEnabled on every change, so the setting is stored
 * as soon as it is toggled.
 */
package app.ui.listeners;

import android.widget.CompoundButton;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;

public final class ReadNotificationCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SipSettingsHelper settings;

    public ReadNotificationCheckListener(SipSettingsHelper settings) {
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().put(isChecked, "ApplicationSettings.messagingReadNotificationEnabled");
    }
}
