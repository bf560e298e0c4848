package com.garvirio.android.activity.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.garvirio.android.activity.MultiActionClickListener2;
import com.garvirio.beta.R;

import app.ui.listeners.BaseSettingsFragment;
import app.ui.listeners.NavigationClickListener;
import app.ui.listeners.PreferenceClickListener;

// The settings home: one row for each settings screen of the navigation graph.
public class MainPreferencesFragment extends BaseSettingsFragment {
    public static final int DEFAULT_STATE = 0;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_preferences, container, false);
    }

    @Override
    protected final void initViews() {
        View view = requireView();
        view.findViewById(R.id.security_preferences).setOnClickListener(new NavigationClickListener(this, 0));
        view.findViewById(R.id.call_preferences).setOnClickListener(new PreferenceClickListener(this, 1));
        view.findViewById(R.id.message_preferences).setOnClickListener(new app.listeners.NavigationClickListener(this, 2));
        view.findViewById(R.id.generic_preferences).setOnClickListener(new app.listeners.PreferenceClickListener(this, 2));
        view.findViewById(R.id.access_preferences).setOnClickListener(new MultiActionClickListener2(this, 5));
    }
}
