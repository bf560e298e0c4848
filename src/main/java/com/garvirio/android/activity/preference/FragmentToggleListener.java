/*
 * Persists a toggled switch into one of two boolean preferences picked by kind. Kind 0 targets the
 * no-Bluetooth-calls key through a CallPreferencesFragment, and any other value targets the
 * virtual-keyboard key through a SecurityPreferencesFragment.
 */
package com.garvirio.android.activity.preference;

import android.widget.CompoundButton;

import app.context.AppPreferences;
import app.ui.listeners.BaseSettingsFragment;

public final class FragmentToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final BaseSettingsFragment fragment;

    public FragmentToggleListener(
            BaseSettingsFragment preferenceFragment,
            int kind
    ) {
        this.kind = kind;
        this.fragment = preferenceFragment;
    }

    @Override
    public final void onCheckedChanged(
            CompoundButton button,
            boolean checked
    ) {

        switch (kind) {
            case 0:
                ((CallPreferencesFragment) fragment).settings.getClass();
                AppPreferences.getInstance().put(checked,
                        "ApplicationSettings.NoBluetoothCalls");
                break;
            default:
                ((SecurityPreferencesFragment) fragment).settings.getClass();
                AppPreferences.getInstance().put(checked,
                        "ApplicationSettings.virtualKeyboardEnabled");
        }
    }
}
