package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.call.audio.SoundPlayer;
import app.call2.CallHandler;
import app.callstate.CallStateMachine;
import app.context.PushManager;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import testing.AppStatics;

/** The call screen of an outgoing call: what the call states send it, and its loudspeaker and mute switches. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private CallStateMachine machine;
    private ActivityController<CallProgressActivity> screen;

    @After
    public void hangUp() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AppStatics.reset();
    }

    /** Dialling opens the call screen (DialingStatus.onEnter); the screen is built from the Intent it sends. */
    private CallProgressActivity dial(String number) {
        machine = PushManager.callManager;
        machine.dialingState.initDialing(number, null, CallHandler.getInstance());
        machine.setStatus(machine.dialingState);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallProgressActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(CallProgressActivity.class, opened).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    @Test
    public void theCallStatesReachTheScreen() {
        CallProgressActivity call = dial("3337000001");
        TextView status = call.findViewById(R.id.call_progress_call_status);
        assertEquals(call.getString(R.string.QTN_CALLSTATUS_DIALING_LABEL), status.getText().toString());

        CallProgressNotifier.getInstance().setState(R.string.QTN_CALLSTATUS_CONNECTING_LABEL);
        ShadowLooper.idleMainLooper();
        assertEquals(call.getString(R.string.QTN_CALLSTATUS_CONNECTING_LABEL), status.getText().toString());
    }

    @Test
    public void theLoudspeakerAndMuteSwitchesAct() {
        CallProgressActivity call = dial("3337000002");
        CompoundButton loudspeaker = call.findViewById(R.id.call_progress_loudspeaker);
        CompoundButton mute = call.findViewById(R.id.call_progress_mute);

        loudspeaker.performClick();
        assertTrue(SoundPlayer.getInstance().isSpeakerphoneOn());
        assertTrue(loudspeaker.isChecked());
        loudspeaker.performClick();
        assertFalse(SoundPlayer.getInstance().isSpeakerphoneOn());

        mute.performClick();
        assertTrue(mute.isChecked());
    }
}
