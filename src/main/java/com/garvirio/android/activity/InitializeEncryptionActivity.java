/*
 * Seeds the platform random generator from microphone audio while showing a progress bar, then
 * moves on to SplashScreenActivity through a result launcher. onCreate asks for RECORD_AUDIO with
 * request code 601 when it is not yet granted. A grant leads to showEntropyDialog, and a denial
 * skips capture and goes straight to the splash. Capture runs only when the generator is not
 * already initialized, and both its success and failure callbacks launch the splash, so the flow
 * continues either way. Back presses are ignored and the idle timer is never reset.
 */
package com.garvirio.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.listeners.ActivityActionListener;

import audio.EntropyListener;
import audio.RandomAudioCapturer;

import com.garvirio.beta.R;

import zorg.platform.android.AndroidPlatform;

public class InitializeEncryptionActivity extends BaseFragmentActivity {

    public static final int REQUEST_NONE = 0;

    private ProgressBar progressBar;
    /**
     * Registered in the constructor because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED; its result goes to ActivityActionListener.
     */
    ActivityResultLauncher<Intent> splashLauncher;

    public InitializeEncryptionActivity() {
        ActivityResultContracts.StartActivityForResult contract =
            new ActivityResultContracts.StartActivityForResult();
        splashLauncher = registerForActivityResult(contract, new ActivityActionListener(this, 1));
    }

    /**
     * Static so the anonymous entropy listener and the permission callback share one launch path.
     */
    static void launchSplash(final InitializeEncryptionActivity activity) {
        Intent reload = BaseFragmentActivity.createIntent(activity, SplashScreenActivity.class);
        activity.splashLauncher.launch(reload);
    }

    @Override
    public void showEntropyDialog() {
        // Only an uninitialized generator triggers capture, and the progress bar is made visible
        // only for that case.
        if (!AndroidPlatform.getInstance().getRandomGenerator().isInitialized()) {
            progressBar.setVisibility(View.VISIBLE);
            new RandomAudioCapturer(new EntropyListener() {

                @Override
                public void onCaptured(byte[] entropy) {
                    launchSplash(InitializeEncryptionActivity.this);
                }

                @Override
                public void onFailed() {
                    launchSplash(InitializeEncryptionActivity.this);
                }
            }).start();
        }
        
        else {
            // Already initialized: go to the splash at once.
            Intent reload = BaseFragmentActivity.createIntent(this, SplashScreenActivity.class);
            splashLauncher.launch(reload);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.initialize_encryption_modern);
        progressBar = (ProgressBar) findViewById(R.id.generateKeys_progressBar);
        TextView des_txv = (TextView) findViewById(R.id.description_txv);

        // The description shows the entropy text followed by an ellipsis.
        des_txv.setText(getString(R.string.QTN_COLLECTING_ENTROPY_TEXT) + "...");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 601);
        } else {
            showEntropyDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 601) {
            // An empty grantResults, as when the request is cancelled, counts as a denial and goes
            // to the splash without capture.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showEntropyDialog();
            } else {
                launchSplash(this);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // disallow back button
    }
}
