/*
 * Saves a switch's checked state to a boolean preference. Kind 0 expects a FrameUtil target and
 * the mic-test key, and any other kind expects a SecurityPreferencesFragment and the root-alert
 * key.
 */
package com.garvirio.android.activity.preference;

import android.widget.CompoundButton;

import app.config.FrameUtil;
import app.context.AppPreferences;

public final class PreferenceCheckedListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Typed as Object because the two kinds take unrelated target classes; each case casts it to
     * the type it needs.
     */
    public final Object target;
    public final int kind;

    public PreferenceCheckedListener(
            Object target,
            int kind
    ) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(
            CompoundButton button,
            boolean checked
    ) {

        switch (kind) {
            case 0:
                ((FrameUtil) target).getClass();
                AppPreferences.getInstance().put(checked,
                        "AudioSettings.mic_test");
                break;
            default:
                ((SecurityPreferencesFragment) target).settings.getClass();
                AppPreferences.getInstance().put(checked,
                        "ApplicationSettings.RootAlert");
        }
    }
}
