package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garvirio.android.activity.AppLockedActivity;
import com.garvirio.android.activity.ForgotPinActivity;
import com.garvirio.android.activity.InsertPinActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.context.AppPreferences;
import pin.PinManager;
import testing.AppStatics;
import testing.Screens;
import testing.UnlockedStorage;

/** The set-PIN step of the wizard, the unlock screen, and the duress PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinSetupTest {

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void newPinIsStoredAndThenUnlocksTheApp() throws Exception {
        setPinThroughScreens("135790");
        assertTrue(PinManager.getInstance().isPinSet());

        UnlockedStorage.restartLocked();
        InsertPinActivity unlock = Screens.open(InsertPinActivity.class, new Intent());
        Screens.type(unlock, R.id.pin_text_field, "111111");
        assertFalse(unlock.isFinishing());
        assertEquals(unlock.getString(R.string.PIN_WRONG_PIN), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PinManager.getInstance().getRetryCount());
        assertNull(PinManager.getInstance().getDerivedKey());

        Screens.type(unlock, R.id.pin_text_field, "135790");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(unlock).getResultCode());
        assertNotNull(PinManager.getInstance().getDerivedKey());
        assertEquals(0, PinManager.getInstance().getRetryCount());
    }

    @Test
    public void aConfirmationThatDiffersStoresNoPin() {
        InsertNewPinActivity insert = Screens.open(InsertNewPinActivity.class, new Intent().putExtra("actionType", 1));
        Screens.type(insert, R.id.pin_text_field, "135790");
        ConfirmNewPinActivity confirm = Screens.follow(insert, ConfirmNewPinActivity.class);
        Screens.type(confirm, R.id.pin_text_field, "135791");

        assertEquals(confirm.getString(R.string.PIN_NEW_PIN_NOT_MATCH), Screens.dialogText(0));
        assertFalse(PinManager.getInstance().isPinSet());
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, Screens.started(confirm, InsertNewPinActivity.class).getIntExtra("actionType", 0));
    }

    @Test
    public void aPinSetToMigrateAttachmentsMovesOnWhenNoneAreLeft() {
        InsertNewPinActivity insert = Screens.open(InsertNewPinActivity.class,
                new Intent().putExtra("actionType", 1).putExtra("migrateAttachments", true));
        Screens.type(insert, R.id.pin_text_field, "135790");
        ConfirmNewPinActivity confirm = Screens.follow(insert, ConfirmNewPinActivity.class);
        Screens.type(confirm, R.id.pin_text_field, "135790");
        Screens.follow(confirm, InsertNewDuressPinIntroActivity.class);
        assertTrue(PinManager.getInstance().isPinSet());
    }

    @Test
    public void wrongPinsUpToTheLimitLockTheApp() throws Exception {
        setPinThroughScreens("135790");
        UnlockedStorage.restartLocked();
        AppPreferences.getInstance().put(3, "ApplicationSettings.pinMaxRetries");
        InsertPinActivity unlock = Screens.open(InsertPinActivity.class, new Intent());
        for (int i = 0; i < 3; i++) {
            Screens.type(unlock, R.id.pin_text_field, "000000");
        }
        Screens.started(unlock, AppLockedActivity.class);
        assertTrue(unlock.isFinishing());
        assertTrue(PinManager.getInstance().getWaitSeconds() > 0);
    }

    @Test
    public void duressPinIsStoredAndEnteringItReplacesThePin() throws Exception {
        InsertNewDuressPinIntroActivity intro = setPinThroughScreens("135790");
        Screens.click(intro, R.id.insert_new_duress_pin_continue);
        InsertNewDuressPinActivity insert = Screens.follow(intro, InsertNewDuressPinActivity.class);

        Screens.type(insert, R.id.pin_text_field, "135790");
        assertEquals(insert.getString(R.string.DURESS_CODE_INVALID_PIN), Screens.dialogText(0));
        assertNull(Shadows.shadowOf(insert).getNextStartedActivity());

        Screens.type(insert, R.id.pin_text_field, "246802");
        ConfirmNewDuressPinActivity confirm = Screens.follow(insert, ConfirmNewDuressPinActivity.class);
        Screens.type(confirm, R.id.pin_text_field, "246802");
        Screens.started(confirm, ForgotPinActivity.class);
        String pinKey = AppPreferences.getInstance().getString("ApplicationSettings.pinKey", "");
        assertFalse(AppPreferences.getInstance().getString("ApplicationSettings.pinKey2", "").isEmpty());

        UnlockedStorage.restartLocked();
        InsertPinActivity unlock = Screens.open(InsertPinActivity.class, new Intent());
        Screens.type(unlock, R.id.pin_text_field, "246802");
        assertTrue(unlock.isFinishing());
        assertTrue(startedScreens().contains(MainActivity.class.getName()));
        assertEquals(pinKey, AppPreferences.getInstance().getString("ApplicationSettings.pinKey2", ""));
        assertTrue(PinManager.getInstance().comparePin("246802"));
        assertFalse(PinManager.getInstance().comparePin("135790"));
    }

    @Test
    public void removingThePinFromTheAccessSettingsAsksForTheOldPinFirst() throws Exception {
        UnlockedStorage.withPin("135790");
        ConfirmOldPinActivity confirm = oldPinScreenFromTheAccessSettings();
        Screens.type(confirm, R.id.pin_text_field, "000000");
        assertEquals(String.format(confirm.getString(R.string.PIN_INSERT_PIN_FAILED_TRY_COUNTER), 1,
                PinManager.getInstance().getMaxRetries()), ((TextView) confirm.findViewById(R.id.insert_pin_failed_try)).getText().toString());
        assertTrue(PinManager.getInstance().isPinSet());

        Screens.type(confirm, R.id.pin_text_field, "135790");
        assertTrue(confirm.isFinishing());
        assertFalse(PinManager.getInstance().isPinSet());
    }

    @Test
    public void wrongOldPinsLockTheAppAtTheSameLimitAsTheUnlockScreen() throws Exception {
        UnlockedStorage.withPin("135790");
        AppPreferences.getInstance().put(3, "ApplicationSettings.pinMaxRetries");
        ConfirmOldPinActivity confirm = oldPinScreenFromTheAccessSettings();
        for (int i = 0; i < 3; i++) {
            Screens.type(confirm, R.id.pin_text_field, "000000");
        }
        Screens.started(confirm, AppLockedActivity.class);
        assertTrue(confirm.isFinishing());
        assertTrue(PinManager.getInstance().isPinSet());
    }

    @Test
    public void changingThePinFromTheAccessSettingsAsksTheOldOneThenTheNewOneTwice() throws Exception {
        UnlockedStorage.withPin("135790");
        ConfirmOldPinActivity confirm = oldPinScreenFromTheAccessSettings(R.id.change_pin_tv, 2);
        Screens.type(confirm, R.id.pin_text_field, "135790");
        InsertNewPinActivity insert = Screens.follow(confirm, InsertNewPinActivity.class);
        Screens.type(insert, R.id.pin_text_field, "246813");
        ConfirmNewPinActivity again = Screens.follow(insert, ConfirmNewPinActivity.class);
        Screens.type(again, R.id.pin_text_field, "246813");
        assertTrue(PinManager.getInstance().comparePin("246813"));
        assertFalse(PinManager.getInstance().comparePin("135790"));
    }

    @Test
    public void settingAPinFromTheAccessSettingsWarnsThenAsksForTheNewPin() {
        com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity settings =
                Screens.open(com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity.class, new Intent());
        Screens.click(settings, R.id.access_preferences);
        Screens.click(settings, R.id.set_pin_tv);
        assertEquals(settings.getString(R.string.PIN_ENABLED_DELETE_HISTORY), Screens.dialogText(0));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, Screens.started(settings, InsertNewPinActivity.class).getIntExtra("actionType", 0));
    }

    private static ConfirmOldPinActivity oldPinScreenFromTheAccessSettings() {
        return oldPinScreenFromTheAccessSettings(R.id.remove_pin_tv, 3);
    }

    private static ConfirmOldPinActivity oldPinScreenFromTheAccessSettings(int row, int actionType) {
        com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity settings =
                Screens.open(com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity.class, new Intent());
        Screens.click(settings, R.id.access_preferences);
        Screens.click(settings, row);
        if (actionType == 3) {
            android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ConfirmOldPinActivity confirm = Screens.follow(settings, ConfirmOldPinActivity.class);
        assertEquals(actionType, confirm.getIntent().getIntExtra("actionType", 0));
        return confirm;
    }

    private static java.util.List<String> startedScreens() {
        java.util.List<String> names = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static InsertNewDuressPinIntroActivity setPinThroughScreens(String pin) {
        InsertNewPinActivity insert = Screens.open(InsertNewPinActivity.class, new Intent().putExtra("actionType", 1));
        Screens.type(insert, R.id.pin_text_field, pin);
        ConfirmNewPinActivity confirm = Screens.follow(insert, ConfirmNewPinActivity.class);
        Screens.type(confirm, R.id.pin_text_field, pin);
        return Screens.follow(confirm, InsertNewDuressPinIntroActivity.class);
    }
}
