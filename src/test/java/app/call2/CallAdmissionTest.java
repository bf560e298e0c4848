package app.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.garvirio.beta.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.callstate.CallStateMachine;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.HistoryKind;
import app.context.AppPreferences;
import app.core.ActionType;
import app.core.CallOptions;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;
import testing.SipPeer;

/** The gates a call passes before it rings or goes out. */
@RunWith(RobolectricTestRunner.class)
public class CallAdmissionTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    @Test
    public void withABluetoothHeadsetAndNoBluetoothCallsAnIncomingCallIsRefusedAndNotified() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            AppPreferences.getInstance().put(Boolean.TRUE, "ApplicationSettings.NoBluetoothCalls");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
            CallStateMachine states = sip.register();
            sip.peer.invite("Bob", media.sdp(null));
            SipPeer.Msg refused = sip.peer.await(m -> !m.isRequest() && m.method().equals("INVITE") && m.code() >= 300);
            assertTrue(refused.startLine, refused.code() >= 400);
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Await.until("the notification", () -> shadowOf(nm).getNotification(8001) != null);
            Await.until("the call in history", () -> ((List<?>) HistoryCache.loadHistory("200", HistoryKind.CALL_HISTORY)).size() == 1);
            assertFalse(states.isCurrent(states.ringingState));
        }
    }

    @Test
    public void callingWhileNotRegisteredSaysSoAndSendsNoInvite() throws Exception {
        sip.peer.registerAnswer = 0;
        Robolectric.buildActivity(Activity.class).setup();
        CallStateMachine states = sip.startSipService();
        Await.until("a REGISTER", () -> !sip.peer.registers.isEmpty());
        // a call in the first 5 s of the SIP session is dropped without a word (CallHandler.lastCallAttempt)
        Thread.sleep(5100);
        CallHandler.getInstance().callPhoneNumber("200", RuntimeEnvironment.getApplication(), ActionType.MAKE_CALL, CallOptions.CALL);
        Await.until("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.QTN_CANNOT_CALL_UNREGD_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertFalse(states.isCurrent(states.dialingState));
        assertNull(sip.peer.poll(m -> m.isRequest() && m.method().equals("INVITE"), 500));
    }
}
