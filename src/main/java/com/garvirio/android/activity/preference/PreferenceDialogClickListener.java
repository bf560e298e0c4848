/*
 * Handles a dialog button press in one of two ways chosen by kind. Kind 0 turns on the access
 * switch of an AccessPreferencesFragment and cancels the dialog, and any other value clears
 * certificates for a GenericPreferencesFragment's activity.
 */
package com.garvirio.android.activity.preference;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import app.core.CertificateCleaner;
import app.ui.listeners.BaseSettingsFragment;

public final class PreferenceDialogClickListener implements DialogInterface.OnClickListener {

    public final BaseSettingsFragment fragment;
    public final int kind;

    public PreferenceDialogClickListener(
            BaseSettingsFragment preferenceFragment,
            int kind
    ) {
        this.kind = kind;
        this.fragment = preferenceFragment;
    }

    @Override
    public final void onClick(
            DialogInterface di,
            int i
    ) {

        switch (kind) {
            case 0:
                final AccessPreferencesFragment apf = (AccessPreferencesFragment) fragment;
                // If the switch was off, setChecked(true) notifies its change listener before the
                // dialog is cancelled.
                apf.accessSwitch.setChecked(true);
                di.cancel();
                break;
            default:
                Fragment genericFragment = (GenericPreferencesFragment) fragment;
                CertificateCleaner.clear(genericFragment.getActivity());
                break;
        }
    }
}
