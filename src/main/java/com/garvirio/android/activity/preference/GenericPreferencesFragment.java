package com.garvirio.android.activity.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.garvirio.android.activity.ActivityClickListener;
import com.garvirio.beta.R;

import app.listeners.PreferenceDialogClickListener;
import app.ui.listeners.BaseSettingsFragment;

// General settings: reset to the defaults, run the connection wizard again.
public class GenericPreferencesFragment extends BaseSettingsFragment {
    public static final int DEFAULT_STATE = 0;
    public static final int MODE_NONE = 0;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generic_preferences, container, false);
    }

    @Override
    protected final void initViews() {
        requireView().findViewById(R.id.reset_settings_tv).setOnClickListener(new ActivityClickListener(this, 4));
        requireView().findViewById(R.id.connection_wizard_tv).setOnClickListener(new PreferenceDialogClickListener(this, 4));
    }
}
