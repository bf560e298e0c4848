package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.garvirio.beta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Await;
import testing.NewProcess;
import zorg.platform.android.AndroidPlatform;

/** The key-material screen: ten seconds of microphone noise seed the random generator, then the start goes on. */
@RunWith(RobolectricTestRunner.class)
public class InitializeEncryptionActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void theMicrophoneNoiseSeedsTheGeneratorAndTheStartGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InitializeEncryptionActivity screen = Robolectric.buildActivity(InitializeEncryptionActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.generateKeys_progressBar).getVisibility());

        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(screen).peekNextStartedActivityForResult() == null) {
            assertTrue("the start did not go on within 15 s", System.currentTimeMillis() < end);
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        Intent splash = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(AndroidPlatform.getInstance().getRandomGenerator().isInitialized());
    }
}
