package app.listeners;

import android.support.v4.media.h_2;
import android.widget.CompoundButton;

import app.context.AppPreferences;

public final class RootAlertToggleListener implements CompoundButton.OnCheckedChangeListener {

    @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        h_2.i();
        AppPreferences.getInstance().putBoolean(!z, "ApplicationSettings.RootAlert");
    }
}
