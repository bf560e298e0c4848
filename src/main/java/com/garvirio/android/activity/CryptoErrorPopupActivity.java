/*
 * Asks the security controller to close the app, then shows a dialog-themed crypto error screen.
 * Back is swallowed, so the popup button, handled by DialogClickListener with code 1, is the only
 * control this screen wires. Time spent here doesn't reset the idle timer.
 */
package com.garvirio.android.activity;

import android.os.Bundle;

import com.garvirio.beta.R;

import app.listeners.DialogClickListener;
import app.call.audio.AppSecurityController;

/**
 * Activity for informing user about crypto error.
 */
public class CryptoErrorPopupActivity extends BaseFragmentActivity {

    public static final int NOT_SET = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSecurityController.getInstance().closeApp();
        setTheme(R.style.DefaultAlertDialogTheme);
        setContentView(R.layout.crypto_error_popup);
        findViewById(R.id.crypto_error_popup_button)
            .setOnClickListener(new DialogClickListener(this, 1));
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // no back button allowed
    }

}
