package com.garvirio.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garvirio.android.activity.IncomingCallDialogActivity;
import com.garvirio.beta.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callstate.CallStateMachine;
import testing.Await;
import testing.MediaPeer;
import testing.SipAccount;

/** The server's push that a conference is coming: the call that then rings is shown as a conference. */
@RunWith(RobolectricTestRunner.class)
public class ConferencePushTest {
    @Rule
    public final SipAccount sip = new SipAccount();

    @Test
    public void theCallAfterAConferencePushRingsAsAConference() throws Exception {
        try (MediaPeer media = new MediaPeer()) {
            Robolectric.buildActivity(Activity.class).setup();
            CallStateMachine states = sip.register();
            Robolectric.buildService(PrivateWaveFirebaseMessagingService.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("push@fcm.googleapis.com")
                            .addData("cmd", "12 - id:NOTIFY_INCOMING_CONFERENCE").build());
            sip.peer.invite("Bob", media.sdp(null));
            sip.peer.response(180, "INVITE");
            Await.until("RINGING", () -> states.isCurrent(states.ringingState));
            Await.until("the incoming call dialog",
                    () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent ringing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            IncomingCallDialogActivity dialog =
                    Robolectric.buildActivity(IncomingCallDialogActivity.class, ringing).setup().get();
            assertEquals(dialog.getString(R.string.INCOMING_CALL_CONFERENCE),
                    ((TextView) dialog.findViewById(R.id.incoming_call_secure_call_incoming)).getText().toString());
        }
    }
}
