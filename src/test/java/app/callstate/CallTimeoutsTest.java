package app.callstate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.garvirio.android.activity.CallProgressActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.SipAccountSettings;
import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.HistoryKind;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ActionType;
import app.core.CallOptions;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;
import testing.SipPeer;

import static org.robolectric.Shadows.shadowOf;

/** Calls that stall in a state: its time runs out, the peer is told, the app is idle again. */
@RunWith(RobolectricTestRunner.class)
public class CallTimeoutsTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    /** The state times are read when the app builds its call states at start. */
    private CallStateMachine registerWithTimeout(String setting) throws InterruptedException {
        AppPreferences.getInstance().put(2, "CallStateHandlingSettings." + setting);
        PushManager.callManager = null;
        PushManager.getInstance().init();
        return sip.register();
    }

    @Test
    public void anUnansweredCallIsCancelledWhenTheDiallingTimeRunsOut() throws Exception {
        CallStateMachine states = registerWithTimeout("mDialingTimeout");
        SipPeer.Msg invite = sip.dial(states);
        SipPeer.Msg cancel = sip.peer.request("CANCEL");
        assertEquals(invite.header("Call-ID"), cancel.header("Call-ID"));
        sip.peer.respond(cancel, 200, null, null);
        sip.peer.respond(invite, 487, null, null);
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
    }

    @Test
    public void aCallWhoseInviteGetsNoAnswerAtAllRegistersTheAppAgain() throws Exception {
        CallStateMachine states = sip.register();
        app.call2.CallHandler.getInstance().callPhoneNumber("200", RuntimeEnvironment.getApplication(), ActionType.MAKE_CALL,
                CallOptions.CALL);
        Await.until("DIALING", () -> states.isCurrent(states.dialingState));
        states.dialingState.sendInvite();
        sip.peer.request("INVITE"); // and nothing comes back: the INVITE times out
        int registers = sip.peer.registers.size();
        Await.until("a new REGISTER", () -> sip.peer.registers.size() > registers);
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
    }

    @Test
    public void aCallThatNeverGoesSecureIsHungUpWhenTheConnectingTimeRunsOut() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            CallStateMachine states = registerWithTimeout("mConnectingTimeout");
            SipAccountSettings.setAudioFormatThree();
            SipPeer.Msg invite = sip.dial(states);
            Robolectric.buildActivity(CallProgressActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            sip.answer(invite, media, null);
            SipPeer.Msg bye = sip.peer.request("BYE");
            sip.peer.respond(bye, 200, null, null);
            Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
        }
    }

    @Test
    public void aCallNobodyAnswersIsRefusedAndMissedWhenTheRingingTimeRunsOut() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            Robolectric.buildActivity(Activity.class).setup();
            CallStateMachine states = registerWithTimeout("mRingingTimeout");
            sip.peer.invite("Bob", media.sdp(null));
            sip.peer.await(m -> !m.isRequest() && m.method().equals("INVITE") && m.code() >= 300);
            Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
            List<CallEntry> calls = (List<CallEntry>) HistoryCache.loadHistory("200", HistoryKind.CALL_HISTORY);
            assertEquals(1, calls.size());
            assertEquals(3, calls.get(0).getCallType());
        }
    }
}
