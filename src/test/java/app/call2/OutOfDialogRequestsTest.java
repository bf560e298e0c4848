package app.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.beta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.callstate.CallStateMachine;
import app.config.SipAccountSettings;
import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.HistoryKind;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;
import testing.SipPeer;

/** SIP requests that reach the app outside a call of its own (CallHandler.onReceivedMessage). */
@RunWith(RobolectricTestRunner.class)
public class OutOfDialogRequestsTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    private static List<CallEntry> calls() {
        return (List<CallEntry>) HistoryCache.loadHistory("200", HistoryKind.CALL_HISTORY);
    }

    @Test
    public void optionsAreAnsweredWithWhatTheAppAllowsAndItsSdp() throws Exception {
        sip.register();
        SipPeer.Dialog d = new SipPeer.Dialog();
        d.callId = "options-1@127.0.0.1";
        d.local = "<sip:200@127.0.0.1>;tag=o1";
        d.remote = "<sip:" + SipPeer.USER + "@127.0.0.1>";
        d.target = "sip:" + SipPeer.USER + "@127.0.0.1";
        sip.peer.send(d, "OPTIONS", 0, null);
        SipPeer.Msg ok = sip.peer.response(200, "OPTIONS");
        assertTrue(ok.text, ok.header("Allow").contains("INVITE") && ok.header("Allow").contains("MESSAGE"));
        assertEquals("application/sdp", ok.header("Content-Type"));
        assertTrue(ok.body, ok.body.contains("m=audio "));
    }

    private SipPeer.Msg secureCall(CallStateMachine states, MediaPeer media) throws Exception {
        SipAccountSettings.setAudioFormatThree();
        SipPeer.Msg invite = sip.dial(states);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(CallProgressActivity.class, intent).setup();
        sip.answer(invite, media, null);
        media.startZrtp();
        Await.until("SECURE", () -> states.isCurrent(states.secureState));
        return invite;
    }

    @Test
    public void aServerErrorDuringACallHangsItUpAndSaysSo() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            CallStateMachine states = sip.register();
            SipPeer.Msg invite = secureCall(states, media);
            sip.peer.respond(invite, 503, null, null);
            sip.peer.request("BYE");
            Await.until("the network error", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.QTN_ERROR_NETWORK), ShadowToast.getTextOfLatestToast());
            Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
        }
    }

    @Test
    public void aSecondCallWhileInACallIsBusyAndLogged() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            CallStateMachine states = sip.register();
            secureCall(states, media);
            sip.peer.invite("Carol", media.sdp(null));
            sip.peer.response(486, "INVITE");
            Await.until("the refused call in history", () -> !calls().isEmpty());
            List<CallEntry> calls = calls();
            assertEquals(1, calls.size());
            assertEquals(3, calls.get(0).getCallType());
            assertTrue(states.isCurrent(states.secureState));
        }
    }
}
