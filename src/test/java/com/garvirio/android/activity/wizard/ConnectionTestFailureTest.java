package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ServerUrls;
import app.connectiontest.UdpConnectionTest;
import app.context.AppPreferences;
import app.core.WizardStep;
import app.diagnostics.TestContext;
import testing.AppStatics;
import testing.Screens;

/** After the connection tests: the screen each outcome leads to; an altered UDP echo is a failure. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTestFailureTest {
    private DatagramSocket echo;

    /** The server's UDP echo, altered; on 127.0.0.2, so as not to meet the true echo of other tests on 127.0.0.1. */
    @Before
    public void startAlteringEcho() throws Exception {
        echo = new DatagramSocket(1919, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            try {
                while (true) {
                    echo.receive(packet);
                    packet.getData()[0]++;
                    echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (Exception closedSocket) {
                // the test is over
            }
        }).start();
    }

    @After
    public void stop() throws Exception {
        echo.close();
        AppStatics.reset();
    }

    @Test
    public void failedTestsShowTheFailureScreenWhoseContinueResumesTheWizard() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        ServerUrls.setWebServiceUri("https://127.0.0.1:" + closed + "/");
        AppPreferences.getInstance().put("127.0.0.2", "SipAccountSettings.mSipServerIp");
        AppPreferences.getInstance().put(closed, "SipAccountSettings.mSipServerPort");
        AppPreferences.getInstance().put(1, "Settings.checkOtpStatus");

        ConnectionWizardTestActivity tests = Screens.open(ConnectionWizardTestActivity.class, new Intent());
        ConnectionWizardTestFailureActivity failure = Screens.followLater(tests, ConnectionWizardTestFailureActivity.class);
        assertEquals(View.VISIBLE, failure.findViewById(R.id.connection_wizard_failure_button_continue).getVisibility());
        assertEquals(failure.getString(R.string.BB_TEXT_CONNECTION_WIZARD_TEST_CONTINUE_BUTTON),
                ((TextView) failure.findViewById(R.id.connection_wizard_failure_button_continue)).getText().toString());
        Screens.click(failure, R.id.connection_wizard_failure_button_continue);
        Intent next = Screens.started(failure, SplashScreenActivity.class);
        assertEquals(WizardStep.SELF_REGISTRATION, next.getSerializableExtra("step_key"));
        assertEquals(1, AppPreferences.getInstance().getInt(0, "Settings.registrationMode"));
    }

    @Test
    public void withNoOtpCheckedAPassedTestLeadsToTheLicenceStepOrOnceLicensedToTheMainScreen() {
        ConnectionWizardTestEndActivity end = Screens.open(ConnectionWizardTestEndActivity.class, new Intent());
        Screens.click(end, R.id.connection_wizard_end_button_ok);
        assertEquals(WizardStep.LICENSE_ACTIVATION, Screens.started(end, SplashScreenActivity.class).getSerializableExtra("step_key"));

        ServerUrls.setLicenseStatus(1);
        end = Screens.open(ConnectionWizardTestEndActivity.class, new Intent());
        Screens.click(end, R.id.connection_wizard_end_button_ok);
        Screens.started(end, com.garvirio.android.activity.MainActivity.class);
        Screens.click(end, R.id.connection_wizard_end_button_retry);
        Screens.started(end, ConnectionWizardTestActivity.class);
    }

    @Test
    public void anEchoThatComesBackAlteredFailsTheUdpTest() {
        List<Integer> states = new ArrayList<>();
        new UdpConnectionTest(new TestContext() {
            @Override
            public void onTestState(int testType, int state, String detail) {
                states.add(state);
            }

            @Override
            public void onTestProgress(int testType, int percent) {
            }
        }, "127.0.0.2").run();
        assertEquals(Arrays.asList(1, 3), states);
    }
}
