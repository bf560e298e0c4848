/*
 * Stores the switch's checked state under ApplicationSettings.ThumbOnHistory in the app
 * preferences whenever it changes, ignoring which button raised the event.
 */
package app.ui.listeners;

import android.widget.CompoundButton;

import app.context.AppPreferences;

public final class ThumbOnHistoryCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().getSettingsManager().getSipSettings();
        AppPreferences.getInstance().put(isChecked, "ApplicationSettings.ThumbOnHistory");
    }
}
