package com.garvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.security.crypto.EncryptedSharedPreferences;

import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.service.MjsipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.AppPreferences;
import zorg.platform.android.AndroidPlatform;

@RunWith(RobolectricTestRunner.class)
public class PrivateDroidApplicationTest {

    @Test
    public void startOpensTheEncryptedPreferencesAndTheFirstScreenStartsTheSipService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AppPreferences.getInstance().getPreferences() instanceof EncryptedSharedPreferences);
        AppPreferences.getInstance().put("alice-secret", "SipAccountSettings.userName");
        assertEquals("alice-secret", AppPreferences.getInstance().getString("SipAccountSettings.userName", ""));
        String onDisk = app.getSharedPreferences(app.getPackageName() + "_encryptedPreferences", 0).getAll().toString();
        assertFalse(onDisk.contains("alice-secret"));
        assertFalse(onDisk.contains("SipAccountSettings.userName"));

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MjsipService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void inBackgroundWithTheMicrophoneAllowedTheRandomGeneratorIsSeededAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(AndroidPlatform.getInstance().getRandomGenerator().isInitialized());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((PrivateDroidApplication) app).startEntropyCapture();
        assertTrue(AndroidPlatform.getInstance().getRandomGenerator().isInitialized());
    }
}
