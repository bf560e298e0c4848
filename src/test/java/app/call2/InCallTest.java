package app.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.ContactSelectorActivity;
import com.garvirio.android.receiver.IncomingCallBroadcastReceiver;
import com.garvirio.beta.R;
import com.garvirio.firebase.PrivateWaveFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.callstate.CallStateMachine;
import app.config.SipAccountSettings;
import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.HistoryKind;
import app.info.AppInfo;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;
import testing.SipPeer;
import testing.Speaker;

/** A secure call in progress (ZRTP, placed by the app) and what the user and the phone do with it. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    private final MediaPeer media = newMedia();
    private CallStateMachine states;
    private CallProgressActivity screen;
    private ActivityController<CallProgressActivity> sdesScreen;

    private static MediaPeer newMedia() {
        try {
            return new MediaPeer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closeMedia() {
        media.close();
        if (sdesScreen != null) {
            sdesScreen.destroy(); // its ENT layout would take the ZRTP calls of the tests after it
        }
        IncomingCallBroadcastReceiver.gsmCallStatus = new IncomingCallBroadcastReceiver.GsmCallStatus();
    }

    private SipPeer.Dialog secureCall() throws Exception {
        states = sip.register();
        SipAccountSettings.setAudioFormatThree();
        SipPeer.Msg invite = sip.dial(states);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(CallProgressActivity.class, intent).setup().get();
        SipPeer.Dialog call = sip.answer(invite, media, null);
        media.startZrtp();
        Await.until("SECURE", () -> states.isCurrent(states.secureState));
        return call;
    }

    /** The calls to the peer that history shows, each of them a placed call (type 1). */
    private int placedCalls() {
        List<CallEntry> calls = (List<CallEntry>) HistoryCache.loadHistory("200", HistoryKind.CALL_HISTORY);
        for (CallEntry entry : calls) {
            assertEquals(1, entry.getCallType());
        }
        return calls.size();
    }

    private String digits(int count) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            SipPeer.Msg info = sip.peer.request("INFO");
            assertEquals("application/dtmf-relay", info.header("Content-Type"));
            sb.append(info.body.replaceAll("(?s)Signal=(.).*", "$1"));
            sip.peer.respond(info, 200, null, null);
        }
        return sb.toString();
    }

    @Test
    public void hangUpButtonSendsByeAndLogsAPlacedCall() throws Exception {
        secureCall();
        screen.findViewById(R.id.hangup_button).performClick();
        SipPeer.Msg bye = sip.peer.request("BYE");
        sip.peer.respond(bye, 200, null, null);
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
        assertEquals(1, placedCalls());
    }

    @Test
    public void peerByeEndsTheCallClosesTheCallScreenAndLogsIt() throws Exception {
        SipPeer.Dialog call = secureCall();
        sip.peer.send(call, "BYE", 0, null);
        sip.peer.response(200, "BYE");
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
        assertTrue(screen.isFinishing());
        assertEquals(1, placedCalls());
    }

    @Test
    @Config(shadows = Speaker.class)
    public void gsmCallPutsTheSecureCallOnHoldAndItsEndResumesItWithTheFarEndHeard() throws Exception {
        secureCall();
        Context context = RuntimeEnvironment.getApplication();
        new IncomingCallBroadcastReceiver().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        SipPeer.Msg hold = sip.peer.request("INVITE");
        assertTrue(hold.body, hold.body.contains("a=sendonly"));
        sip.peer.respond(hold, 200, null, media.sdp(null));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        SipPeer.Msg resume = sip.peer.request("INVITE");
        assertTrue(resume.body, resume.body.contains("a=sendrecv"));
        sip.peer.respond(resume, 200, null, media.sdp(null));
        Await.until("the call resumed", () -> CallInfo.getInstance().getCallType() != 5);
        assertTrue(states.isCurrent(states.secureState));
        CountDownLatch heard = Speaker.listen(20);
        media.sendTone(50);
        Await.until("the far end's tone on the speaker", () -> heard.getCount() == 0);
    }

    @Test
    public void dtmfDigitsGoOutAsInfo() throws Exception {
        secureCall();
        CallHandler.getInstance().sendDtmf("5");
        assertEquals("5", digits(1));
    }

    @Test
    public void conferenceDialsTheThirdPartyTypedOnTheSelectorAndJoinsItOnTheServersPush() throws Exception {
        // an Enterprise (SDES) call: its screen is the one that offers to add a participant
        Field edition = AppInfo.class.getDeclaredField("instance");
        edition.setAccessible(true);
        edition.set(null, new AppInfo("Enterprise") {
        });
        states = sip.register();
        SipPeer.Msg invite = sip.dial(states);
        sdesScreen = Robolectric.buildActivity(CallProgressActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        screen = sdesScreen.get();
        sip.answer(invite, media, "1 AES_256_CM_HMAC_SHA1_32 inline:" + Base64.encodeToString(new byte[46], Base64.NO_WRAP));
        Await.until("the add participant button", () -> screen.findViewById(R.id.call_progress_add_participant).isEnabled());
        screen.findViewById(R.id.call_progress_add_participant).performClick();
        Intent select = shadowOf(screen).getNextStartedActivity();
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, select).setup().get();
        ShadowLooper.idleMainLooper();
        View pad = selector.getSupportFragmentManager().findFragmentByTag("f0").getView();
        pad.findViewById(R.id.dialpad_0).performLongClick();
        int[] keys = {R.id.dialpad_3, R.id.dialpad_9, R.id.dialpad_0, R.id.dialpad_6, R.id.dialpad_5, R.id.dialpad_5,
                R.id.dialpad_5, R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4};
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
        pad.findViewById(R.id.dialpad_ok).performClick();
        assertEquals("*1*390655501234#", digits(16));
        Await.until("a three-way call", () -> CallInfo.getInstance().isThreeWay());
        Bundle data = new Bundle();
        data.putString("cmd", "13 - id:NOTIFY_INCOMING_CONFIRM_CONFERENCE_OR_TRANSFER");
        new PrivateWaveFirebaseMessagingService().onMessageReceived(new RemoteMessage(data));
        assertEquals("*3", digits(2));
    }

    @Test
    public void transferSendsThePbxCodeAsDtmf() throws Exception {
        secureCall();
        CallHandler.getInstance().transferCall("+300");
        assertEquals("*1*300#", digits(7));
    }
}
