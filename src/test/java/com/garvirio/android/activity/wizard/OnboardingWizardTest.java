package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garvirio.android.activity.EulaActivity;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.license.LicenseManager;
import testing.AppStatics;
import testing.Screens;
import servers.WebServer;
import servers.LicenceServer;
import servers.SelfRegistrationServer;

/** The first start, screen by screen from the EULA on, up to the licence step, where the licence is refused. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnboardingWizardTest {
    private WebServer server;
    private SelfRegistrationServer registration;

    @Before
    public void startServers() throws Exception {
        server = new WebServer();
        registration = new SelfRegistrationServer(server);
        LicenceServer.refuseAll(server);
    }

    @After
    public void stopServers() throws Exception {
        AppStatics.reset();
        server.close();
    }

    @Test
    public void firstStartFromTheEulaToTheRefusedLicence() throws Exception {
        SplashScreenActivity splash = Screens.open(SplashScreenActivity.class, new Intent());
        EulaActivity eula = Screens.follow(splash, EulaActivity.class);
        ((SwitchCompat) eula.findViewById(R.id.privacy_switch)).setChecked(true);
        assertEquals(View.INVISIBLE, eula.findViewById(R.id.eula_button_ok).getVisibility());
        ((SwitchCompat) eula.findViewById(R.id.terms_of_use_switch)).setChecked(true);
        Screens.click(eula, R.id.eula_button_ok);
        // the services and the SIP server this build names are at this machine
        ServerUrls.setWebServiceUri(server.baseUrl());
        AppPreferences.getInstance().put("127.0.0.1", "SipAccountSettings.mSipServerIp");
        AppPreferences.getInstance().put(sip.getLocalPort(), "SipAccountSettings.mSipServerPort");

        splash = Screens.follow(eula, SplashScreenActivity.class);
        ConfigurationWizardIntroActivity intro = Screens.follow(splash, ConfigurationWizardIntroActivity.class);
        Screens.click(intro, R.id.configuration_wizard_intro_button_continue);

        SelfRegistrationAskOtpActivity ask = Screens.follow(intro, SelfRegistrationAskOtpActivity.class);
        Screens.type(ask, R.id.phoneNumberTextInputEditText, "3471234567");
        Screens.click(ask, R.id.continue_btn);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.alert_text)).getText().toString().contains("3471234567"));
        confirm.findViewById(R.id.alert_confirm_btn).performClick();
        SelfRegistrationCheckOtpActivity check = Screens.followLater(ask, SelfRegistrationCheckOtpActivity.class);
        assertTrue(registration.askedNumber.endsWith("3471234567"));

        Screens.type(check, R.id.insertOtp_TextInputEditText, registration.otp());
        Screens.click(check, R.id.continue_btn);
        splash = Screens.followLater(check, SplashScreenActivity.class);
        assertEquals(1, AppPreferences.getInstance().getInt(0, "Settings.checkOtpStatus"));

        ConnectionWizardTestStartActivity start = Screens.follow(splash, ConnectionWizardTestStartActivity.class);
        Screens.click(start, R.id.connection_wizart_start_start_button);
        ConnectionWizardTestActivity tests = Screens.follow(start, ConnectionWizardTestActivity.class);
        ConnectionWizardTestEndActivity end = Screens.followLater(tests, ConnectionWizardTestEndActivity.class);
        assertTrue(sipRequest, sipRequest.startsWith("REGISTER sip:127.0.0.1 SIP/2.0"));
        Screens.click(end, R.id.connection_wizard_end_button_ok);

        splash = Screens.follow(end, SplashScreenActivity.class);
        ConfigurationWizardRegistrationActivity register = Screens.follow(splash, ConfigurationWizardRegistrationActivity.class);
        Screens.click(register, R.id.connectionWizartStartSelfregistration_btn);
        splash = Screens.followLater(register, SplashScreenActivity.class);
        assertEquals(registration.user(), SipAccountSettings.getUserName());
        String password = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getPassword();
        assertTrue(registration.holdsPassword(registration.user(), "rendezvous.example", password));
        assertEquals(registration.virtualNumber(), SipAccountSettings.getVirtualPhoneNumber());

        LicenseStatusActivity licence = Screens.follow(splash, LicenseStatusActivity.class);
        assertTrue(server.take("/LicenceServer/activate", 10000).path.endsWith("activate"));
        Screens.waitFor("the licence refusal", () -> ((TextView) licence.findViewById(R.id.license_status_txv)).getText()
                .toString().equals(licence.getString(R.string.QTN_LICENSE_ALERT_AUTHORIZATION_DENIED)));
        assertEquals(View.GONE, licence.findViewById(R.id.license_done_button).getVisibility());
        assertEquals(0, ServerUrls.getLicenseStatus());
        assertTrue(LicenseManager.getInstance().isSignatureInvalid());
    }

    private volatile String sipRequest;
    private SSLServerSocket sip;
    private DatagramSocket echo;

    @Before
    public void startSipServers() throws Exception {
        sip = WebServer.tlsServerSocket();
        new Thread(() -> {
            try (Socket s = sip.accept()) {
                byte[] buffer = new byte[2048];
                int n = s.getInputStream().read(buffer);
                sipRequest = new String(buffer, 0, n, "UTF-8");
                s.getOutputStream().write("SIP/2.0 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            } catch (Exception e) {
                sipRequest = String.valueOf(e);
            }
        }).start();
        echo = new DatagramSocket(1919, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            try {
                while (true) {
                    echo.receive(packet);
                    echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
    }

    @After
    public void stopSipServers() throws Exception {
        sip.close();
        echo.close();
    }
}
