/*
 * Switch handler that saves the inverse of the checked state under the
 * ApplicationSettings.RootAlert key. A checked switch stores false and an unchecked switch stores
 * true.
 */
package app.listeners;

import android.widget.CompoundButton;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;

public final class RootAlertToggleListener implements CompoundButton.OnCheckedChangeListener {

    @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        SipSettingsHelper.getInstance();
        AppPreferences.getInstance().put(!z, "ApplicationSettings.RootAlert");
    }
}
