package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.context.AppPreferences;
import pin.PinManager;
import testing.AppStatics;
import testing.Screens;
import testing.UnlockedStorage;

/**
 * Biometric unlock switched on from the access settings: the old PIN is asked, then the fingerprint prompt shows with a
 * cipher under a new key-store key. Robolectric's prompt hands no cipher back on success, so sealing the PIN's key
 * with it (BiometricUtils' onAuthenticationSucceeded) is the device's part. Switched off, the sealed key is forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricSetupTest {

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void theSwitchAsksTheOldPinThenTheFingerprint() throws Exception {
        UnlockedStorage.withPin("135790");
        ReadOnlyPreferencesActivity settings = Screens.open(ReadOnlyPreferencesActivity.class, new Intent());
        Screens.click(settings, R.id.access_preferences);
        Screens.click(settings, R.id.access_switch);
        EnableBiometricIntroActivity intro = Screens.follow(settings, EnableBiometricIntroActivity.class);

        Screens.click(intro, R.id.enable_biometric_continue);
        Intent ask = Screens.started(intro, ConfirmOldPinActivity.class);
        ConfirmOldPinActivity confirm = Screens.open(ConfirmOldPinActivity.class, ask);
        Screens.type(confirm, R.id.pin_text_field, "135790");
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("135790", shadowOf(confirm).getResultIntent().getStringExtra("pin"));

        shadowOf(intro).receiveResult(ask, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(AppPreferences.getInstance().getString("ApplicationSettings.biometricIV", "").isEmpty());
    }

    @Test
    public void turningTheSwitchOffAsksFirstThenForgetsTheSealedKey() throws Exception {
        UnlockedStorage.withPin("135790");
        AppPreferences.getInstance().put("00ff", "ApplicationSettings.param7");
        ReadOnlyPreferencesActivity settings = Screens.open(ReadOnlyPreferencesActivity.class, new Intent());
        Screens.click(settings, R.id.access_preferences);
        SwitchCompat toggle = settings.findViewById(R.id.access_switch);
        assertTrue(toggle.isChecked());

        Screens.click(settings, R.id.access_switch);
        assertEquals(settings.getString(R.string.DISABLE_BIOMETRIC_AUTHENTICATION_BODY), Screens.dialogText(0));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toggle.isChecked());
        assertEquals("00ff", AppPreferences.getInstance().getString("ApplicationSettings.param7", ""));

        Screens.click(settings, R.id.access_switch);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", AppPreferences.getInstance().getString("ApplicationSettings.param7", ""));
        assertFalse(PinManager.getInstance().canUseBiometric(settings));
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
