package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.context.AppPreferences;
import app.core.WizardStep;
import testing.Screens;
import testing.SipAccount;

/** The wizard's SIP login test (what the user is told: ConnectionViewModelTest): Continue keeps the account and leads on. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTestScreenTest {
    @Rule
    public final SipAccount account = new SipAccount();

    @Test
    public void afterAnAcceptedLoginContinueKeepsTheAccountAndLeadsToTheLicenceStep() throws Exception {
        ConfigurationWizardTestUserDataActivity test = Screens.open(ConfigurationWizardTestUserDataActivity.class, new Intent());
        Screens.waitFor("the result", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(test.getString(R.string.BB_TEXT_CONFIG_WIZARD_INPUT_DATA_OK), Screens.dialogText(R.id.alert_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
        Intent next = Screens.started(test, SplashScreenActivity.class);
        assertEquals(WizardStep.LICENSE_ACTIVATION, next.getSerializableExtra("step_key"));
        assertEquals(5, AppPreferences.getInstance().getInt(0, "Settings.wizardStatus"));
        assertEquals(testing.SipPeer.USER, app.config.SipAccountSettings.getUserName());
    }
}
