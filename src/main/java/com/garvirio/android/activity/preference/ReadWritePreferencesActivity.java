package com.garvirio.android.activity.preference;

import android.os.Bundle;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

import app.listeners.ClickDispatcher;

// The SIP account settings, with a back button.
public class ReadWritePreferencesActivity extends BaseFragmentActivity {
    public static final int DEFAULT_STATE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_write_preferences);
        findViewById(R.id.settings_back).setOnClickListener(new ClickDispatcher(this, 2));
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }
}
