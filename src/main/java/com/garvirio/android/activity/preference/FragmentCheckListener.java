/*
 * Writes a switch's new checked state to one of two boolean preferences chosen by kind. Kind 0
 * stores the PIN-answer flag through a CallPreferencesFragment, and any other value stores the
 * contact-name-in-notification flag through a SecurityPreferencesFragment.
 */
package com.garvirio.android.activity.preference;

import android.widget.CompoundButton;

import app.context.AppPreferences;
import app.ui.listeners.BaseSettingsFragment;

public final class FragmentCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final BaseSettingsFragment fragment;

    public FragmentCheckListener(
            BaseSettingsFragment preferenceFragment,
            int kind
    ) {
        this.kind = kind;
        fragment = preferenceFragment;
    }

    @Override
    public final void onCheckedChanged(
            CompoundButton button,
            boolean checked
    ) {

        // The cast must match kind: a fragment of the other type throws ClassCastException on the
        // first toggle, before anything is stored.
        switch (kind) {
            case 0:
                ((CallPreferencesFragment) fragment).settings.getClass();
                AppPreferences.getInstance().put(checked,
                        "ApplicationSettings.answerCallsWithPin");
                break;
            default:
                ((SecurityPreferencesFragment) fragment).settings.getClass();
                AppPreferences.getInstance().put(checked,
                        "ApplicationSettings.contactNameVisibleInNotif");
        }
    }
}
