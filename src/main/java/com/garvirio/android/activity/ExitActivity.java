/*
 * Finishes as soon as it is created, shows no layout, and doesn't reset the idle timer.
 */
package com.garvirio.android.activity;

import android.os.Bundle;

public class ExitActivity extends BaseFragmentActivity {
    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
