package com.garvirio.android.activity.preference;

import android.os.Bundle;

import androidx.navigation.fragment.NavHostFragment;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import app.ui.listeners.ReadOnlyHeaderListener;

// The settings screens: a navigation host whose header shows the current screen's label.
public class ReadOnlyPreferencesActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_header);
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.settings_nav_host);
        host.getNavController().addOnDestinationChangedListener(new ReadOnlyHeaderListener(this));
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }
}
