package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.beta.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.context.AppPreferences;
import pin.PinManager;
import testing.AppSetup;
import testing.NewProcess;
import testing.UnlockedStorage;

/** The PIN screen's unlock, the recovery key that stands in for a forgotten PIN, and the locked screen. */
@RunWith(RobolectricTestRunner.class)
public class InsertPinActivityTest {
    private static final String PIN = "135790";
    @Rule
    public final NewProcess process = new NewProcess();

    @Before
    public void pinSetAndLocked() throws Exception {
        AppSetup.finishSetup();
        AppPreferences.getInstance().put("alice", "SipAccountSettings.mUserName");
        AppPreferences.getInstance().put(6, "ApplicationSettings.PinLength");
        UnlockedStorage.withPin(PIN);
        UnlockedStorage.restartLocked();
    }

    private static void type(Activity activity, String digits) {
        int[] keys = {R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
                R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9};
        for (char c : digits.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void pinOnTheDialpadUnlocksAndTheRecoveryKeyItLeadsToUnlocksLater() throws Exception {
        InsertPinActivity unlock = Robolectric.buildActivity(InsertPinActivity.class).setup().get();
        assertEquals(View.GONE, unlock.findViewById(R.id.insert_pin_forgot_pin).getVisibility());
        type(unlock, PIN);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertNotNull(PinManager.getInstance().getDerivedKey());

        ActivityController<ForgotPinActivity> forgotScreen = Robolectric.buildActivity(ForgotPinActivity.class, started(unlock, ForgotPinActivity.class)).setup();
        ForgotPinActivity forgot = forgotScreen.get();
        String key = ((TextView) forgot.findViewById(R.id.forgot_pin_key)).getText().toString();
        assertNotNull(((ImageView) forgot.findViewById(R.id.forgot_pin_qr)).getDrawable());
        forgot.findViewById(R.id.forgot_pin_copy_key_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) forgot.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        forgot = forgotScreen.recreate().get(); // the phone turned after the key was copied
        forgot.findViewById(R.id.forgot_pin_done_button).performClick();
        started(forgot, EnableBiometricIntroActivity.class);

        UnlockedStorage.restartLocked();
        unlock = Robolectric.buildActivity(InsertPinActivity.class).setup().get();
        unlock.findViewById(R.id.insert_pin_forgot_pin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.forgot_pin_insert_key)).setText(key.substring(0, key.length() - 2) + "AA");
        dialog.findViewById(R.id.forgot_pin_ok_button).performClick();
        assertTrue(dialog.isShowing());
        assertNull(PinManager.getInstance().getDerivedKey());

        ((TextView) dialog.findViewById(R.id.forgot_pin_insert_key)).setText(key);
        dialog.findViewById(R.id.forgot_pin_ok_button).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(PinManager.getInstance().getDerivedKey());
        assertTrue(unlock.isFinishing());
        started(unlock, InsertNewPinActivity.class);
    }

    @Test
    public void lockedScreenCountsDownAndThenAsksForThePinAgain() throws Exception {
        PinManager.getInstance().startLockCountdown();
        AppLockedActivity locked = Robolectric.buildActivity(AppLockedActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        int wait = PinManager.getInstance().getWaitSeconds();
        assertTrue(wait > 0);
        assertEquals(String.format(locked.getString(R.string.PIN_APP_BLOCKED_BODY), PinManager.getInstance().getMaxRetries(), wait),
                ((TextView) locked.findViewById(R.id.app_locked_body)).getText().toString());
        assertEquals(View.GONE, locked.findViewById(R.id.app_locked_button_back).getVisibility());

        AppPreferences.getInstance().put(-1L, "ApplicationSettings.pinLockWaitSeconds");
        for (int i = 0; i < 50 && !locked.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(locked.isFinishing());
        started(locked, InsertPinActivity.class);
        assertEquals(0, PinManager.getInstance().getRetryCount());
    }
}
