/*
 * Stores a switch's checked state under the useVoipImprovement preference on behalf of a
 * CallPreferencesFragment.
 */
package com.garvirio.android.activity.preference;

import android.widget.CompoundButton;

import app.context.AppPreferences;

public final class VoipImprovementListener implements CompoundButton.OnCheckedChangeListener {

    public final CallPreferencesFragment fragment;

    public VoipImprovementListener(CallPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(
            CompoundButton button,
            boolean checked
    ) {
        // Throws NullPointerException before storing anything if the fragment's settings field is
        // still null.
        fragment.settings.getClass();
        AppPreferences.getInstance().put(checked,
                "ApplicationSettings.useVoipImprovement");
    }
}
