package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.service.MjsipService;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config.SipAccountSettings;
import app.context.AppPreferences;
import testing.AppStatics;
import testing.Screens;

/** Leaving the set-up wizard half-way: each way out asks first where it should, and leaves the settings as it says. */
@RunWith(RobolectricTestRunner.class)
public class WizardAbortTest {

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void skippingTheConfigurationAsksFirstThenOpensTheMainScreen() {
        ConfigurationWizardIntroActivity intro = Screens.open(ConfigurationWizardIntroActivity.class, new Intent());
        Screens.click(intro, R.id.configuration_wizard_intro_button_skip);
        assertEquals(intro.getString(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION), Screens.dialogText(R.id.alert_text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_abort_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(intro).getNextStartedActivity());

        Screens.click(intro, R.id.configuration_wizard_intro_button_skip);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
        Screens.started(intro, MainActivity.class);
    }

    @Test
    public void leavingTheLinkActivationAsksFirstThenOpensTheMainScreen() {
        AppPreferences.getInstance().put(3, "Settings.wizardStatus");
        AutomaticActivationWizardActivity wizard = Screens.open(AutomaticActivationWizardActivity.class, new Intent()
                .putExtra("step_key", app.core.WizardStep.CONFIGURATION_WIZARD_BY_PROVISIONING)
                .putExtra("PROVISIONING_URL_KEY", "https://127.0.0.1:1/provisioning/android.xml"));
        wizard.onBackPressed();
        assertEquals(wizard.getString(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION), Screens.dialogText(R.id.alert_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
        Screens.started(wizard, MainActivity.class);
        assertEquals(0, AppPreferences.getInstance().getInt(-1, "Settings.wizardStatus"));
    }

    @Test
    public void abortingTheSelfRegistrationForgetsTheAccountEntered() {
        AppPreferences.getInstance().put("sip.test.example", "SipAccountSettings.mSipServerIp");
        AppPreferences.getInstance().put("4711", "SipAccountSettings.mUserName");
        AppPreferences.getInstance().put(300, "ConnectionSettings.mRegTimeout");
        ConfigurationWizardRegistrationActivity register = Screens.open(ConfigurationWizardRegistrationActivity.class, new Intent());
        Screens.click(register, R.id.connectionWizartAbortSelfregistration_btn);
        assertEquals(register.getString(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION), Screens.dialogText(R.id.alert_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
        Screens.started(register, MainActivity.class);
        assertEquals("", SipAccountSettings.getSipServerIp());
        assertEquals("", SipAccountSettings.getUserName());
        assertEquals(-1, AppPreferences.getInstance().getInt(-1, "ConnectionSettings.mRegTimeout"));
    }

    @Test
    public void exitAfterAFailedConnectionTestSendsTheWizardBackAndStopsTheSipService() {
        AppPreferences.getInstance().put(1, "Settings.registrationMode");
        AppPreferences.getInstance().put(300, "ConnectionSettings.mRegTimeout");
        ConnectionWizardTestFailureActivity failure = Screens.open(ConnectionWizardTestFailureActivity.class, new Intent());
        Screens.click(failure, R.id.connection_wizard_failure_button_exit);
        assertTrue(failure.isFinishing());
        assertEquals(0, AppPreferences.getInstance().getInt(-1, "Settings.registrationMode"));
        assertEquals(-1, AppPreferences.getInstance().getInt(-1, "ConnectionSettings.mRegTimeout"));
        assertEquals(MjsipService.class.getName(),
                shadowOf(failure.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
