package app.callstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.IncomingCallDialogActivity;
import com.garvirio.beta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.List;

import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.HistoryKind;
import app.info.AppInfo;
import testing.AddressBook;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;
import testing.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    private CallStateMachine states;

    /** The app in front and registered; the peer calls as "Bob" (offering SDES keys, or ZRTP when crypto is null)
     *  and the app rings. */
    private SipPeer.Dialog ring(MediaPeer media, String crypto) throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        states = sip.register();
        SipPeer.Dialog call = sip.peer.invite("Bob", media.sdp(crypto));
        sip.peer.response(180, "INVITE");
        Await.until("RINGING", () -> states.isCurrent(states.ringingState));
        return call;
    }

    private IncomingCallDialogActivity dialog() throws Exception {
        Await.until("the incoming call dialog", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncomingCallDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("200", intent.getStringExtra("CALLER_NUMBER"));
        assertEquals("Bob", intent.getStringExtra("CALLER_DISPLAY_NAME"));
        return Robolectric.buildActivity(IncomingCallDialogActivity.class, intent).setup().get();
    }

    private List<CallEntry> history() {
        return (List<CallEntry>) HistoryCache.loadHistory("200", HistoryKind.CALL_HISTORY);
    }

    @Test
    public void acceptAnswersWithTheOwnSdpAndTheCallScreenNamesTheContact() throws Exception {
        AddressBook.install().add("Bob Keller", "200");
        try (MediaPeer media = new MediaPeer()) {
            SipPeer.Dialog call = ring(media, null);
            dialog().findViewById(R.id.incoming_call_dialog_accept_call).performClick();
            SipPeer.Msg ok = sip.peer.response(200, "INVITE");
            assertTrue(ok.body, ok.body.contains("a=zrtp-hash:1.10 "));
            sip.peer.ack(call, ok);
            Await.until("CONNECTING", () -> states.isCurrent(states.connectingState));
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            CallProgressActivity screen = Robolectric.buildActivity(CallProgressActivity.class, opened).setup().get();
            assertEquals("Bob Keller", ((TextView) screen.findViewById(R.id.call_progress_contact_name)).getText().toString());
            media.setAppSdp(ok.body);
            media.startZrtp();
            Await.until("SECURE", () -> states.isCurrent(states.secureState));
            ToggleButton trust = screen.findViewById(R.id.call_progress_trust);
            Await.until("the trust switch", trust::isEnabled);
            trust.performClick();
            assertTrue(trust.isChecked());
        }
    }

    @Test
    public void enterpriseAcceptAnswersTheSdesOfferWithItsOwnKeyAndGoesSecure() throws Exception {
        Field edition = AppInfo.class.getDeclaredField("instance");
        edition.setAccessible(true);
        edition.set(null, new AppInfo("Enterprise") {
        });
        try (MediaPeer media = new MediaPeer()) {
            byte[] key = new byte[30];
            new SecureRandom().nextBytes(key);
            String offer = "1 AES_CM_128_HMAC_SHA1_32 inline:" + Base64.encodeToString(key, Base64.NO_WRAP);
            SipPeer.Dialog call = ring(media, offer);
            dialog().findViewById(R.id.incoming_call_dialog_accept_call).performClick();
            SipPeer.Msg ok = sip.peer.response(200, "INVITE");
            assertTrue(ok.body, ok.body.contains(" RTP/SAVP 114"));
            assertTrue(ok.body, ok.body.matches("(?s).*a=crypto:1 AES_CM_128_HMAC_SHA1_32 inline:\\S{40}\r\n.*"));
            assertFalse(ok.body.contains(offer));
            sip.peer.ack(call, ok);
            Await.until("SECURE", () -> states.isCurrent(states.secureState));
        }
    }

    @Test
    public void declineSendsTheRefusalAndLogsAReceivedCall() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            ring(media, null);
            dialog().findViewById(R.id.incoming_call_dialog_refuse_call).performClick();
            sip.peer.response(603, "INVITE");
            Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
            List<CallEntry> calls = history();
            assertEquals(1, calls.size());
            assertEquals(2, calls.get(0).getCallType());
        }
    }

    @Test
    public void callerHangingUpWhileRingingLeavesAMissedCall() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            SipPeer.Dialog call = ring(media, null);
            sip.peer.send(call, "CANCEL", 1, null);
            sip.peer.response(487, "INVITE");
            Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
            assertEquals(3, history().get(0).getCallType());
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Await.until("the missed call notification",
                    () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> n.extras.toString().contains("Bob")));
        }
    }
}
