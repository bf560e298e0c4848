package app.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garvirio.android.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.callstate.CallStateMachine;
import app.context.AppPreferences;
import app.core.CallOptions;
import testing.AppSetup;
import testing.Await;
import testing.SipAccount;
import testing.SipPeer;
import servers.WebServer;

/** A conference URL in the settings: the main screen offers it, the app fetches the room's number and calls it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConferenceNumberTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    @Test
    public void theMainScreenOffersTheConferenceAndCallsTheNumberTheServerGives() throws Exception {
        try (WebServer server = new WebServer()) {
            server.on("/conf", r -> new WebServer.Response(200,
                    "<settings><setting name=\"a\" value=\"1\"/><setting name=\"room\" value=\"300\"/></settings>"));
            AppSetup.finishSetup();
            CallStateMachine states = sip.register();
            AppPreferences.getInstance().put(server.baseUrl() + "conf", "ApplicationSettings.callConferenceUrl");
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            server.take("/conf", 10000, ShadowLooper::idleMainLooper);
            Await.until("DIALING", () -> states.isCurrent(states.dialingState));
            assertEquals(CallOptions.CALL_CONFERENCE, CallInfo.getInstance().getCallMode());
            states.dialingState.sendInvite();
            SipPeer.Msg invite = sip.peer.request("INVITE");
            assertTrue(invite.startLine, invite.startLine.contains("300@"));
            assertEquals("", AppPreferences.getInstance().getString("ApplicationSettings.callConferenceUrl", ""));
        }
    }
}
