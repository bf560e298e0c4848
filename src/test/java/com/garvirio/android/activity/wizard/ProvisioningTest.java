package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.core.WizardStep;
import testing.AppStatics;
import testing.Screens;
import servers.ProvisioningServer;
import servers.WebServer;

/** Configuration by provisioning: the activation link's server hands the settings over, and only that server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProvisioningTest {
    private static final String SETTINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><settings>"
            + "<setting name=\"SipAccount.SipServerIp\" value=\"127.0.0.1\"/>"
            + "<setting name=\"SipAccount.SipServerSecurePort\" value=\"5061\"/>"
            + "<setting name=\"SipAccount.UserName\" value=\"390002\"/>"
            + "<setting name=\"SipAccount.Password\" value=\"s3cret-pw\"/>"
            + "<setting name=\"Application.PinMaxRetries\" value=\"7\"/>"
            + "</settings>";

    private WebServer server;

    @Before
    public void startServer() throws Exception {
        server = new WebServer();
        ProvisioningServer provisioning = new ProvisioningServer(server, "prov", "prov-pw");
        provisioning.publish("/provisioning/android.xml", SETTINGS.getBytes("UTF-8"));
        provisioning.publish("/provisioning/gone", SETTINGS.getBytes("UTF-8"));
        provisioning.withdraw("/provisioning/gone");
    }

    @After
    public void stopServer() throws Exception {
        AppStatics.reset();
        server.close();
    }

    @Test
    public void theLinksSettingsAreAppliedAndTheConnectionWizardFollows() throws Exception {
        String url = server.baseUrl() + "provisioning/android.xml";
        AutomaticActivationWizardActivity wizard = open(url);
        Screens.click(wizard, R.id.automatic_activation_wizard_button_ok);
        Intent next = Screens.startedLater(wizard, SplashScreenActivity.class);

        assertEquals(WizardStep.CONNECTION_WIZARD, next.getSerializableExtra("step_key"));
        assertEquals("GET", server.take("/provisioning/android.xml", 1000).method);
        assertEquals("127.0.0.1", SipAccountSettings.getSipServerIp());
        assertEquals(5061, SipAccountSettings.getSipServerPort());
        assertEquals("390002", SipAccountSettings.getUserName());
        assertEquals("s3cret-pw", AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getPassword());
        assertEquals(7, AppPreferences.getInstance().getInt(5, "ApplicationSettings.pinMaxRetries"));
        assertEquals(url, AppPreferences.getInstance().getString("ProvisioningSettings.automaticConfigurationProvisioningServer", ""));
        assertEquals(0, AppPreferences.getInstance().getInt(-1, "Settings.licenseActivationStatus"));
    }

    @Test
    public void aLinkToAnotherServerThanTheTrustedOneIsRefused() throws Exception {
        AppPreferences.getInstance().put("https://provisioning.test.example/android.xml",
                "ProvisioningSettings.automaticConfigurationProvisioningServer");
        AutomaticActivationWizardActivity wizard = open(server.baseUrl() + "provisioning/android.xml");
        Screens.click(wizard, R.id.automatic_activation_wizard_button_ok);

        assertEquals(wizard.getString(R.string.QTN_AUTOMATIC_ACTIVATION_UNTRUSTED_HOST_TEXT), Screens.dialogText(R.id.alert_text));
        assertFalse(asked("/provisioning/", 500));
        assertEquals("", SipAccountSettings.getUserName());
    }

    @Test
    public void aWithdrawnConfigurationIsShownAsSuch() throws Exception {
        AutomaticActivationWizardActivity wizard = open(server.baseUrl() + "provisioning/gone");
        Screens.click(wizard, R.id.automatic_activation_wizard_button_ok);
        assertTrue(asked("/provisioning/gone", 5000));
        Screens.waitFor("the error", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_text) != null);
        assertEquals(wizard.getString(R.string.QTN_AUTOMATIC_ACTIVATION_HTTP_410), Screens.dialogText(R.id.alert_text));
        assertEquals("", SipAccountSettings.getUserName());
    }

    private boolean asked(String path, long waitMs) throws InterruptedException {
        try {
            server.take(path, waitMs);
            return true;
        } catch (AssertionError none) {
            return false;
        }
    }

    private static AutomaticActivationWizardActivity open(String url) {
        return Screens.open(AutomaticActivationWizardActivity.class, new Intent()
                .putExtra("step_key", WizardStep.CONFIGURATION_WIZARD_BY_PROVISIONING).putExtra("PROVISIONING_URL_KEY", url));
    }
}
