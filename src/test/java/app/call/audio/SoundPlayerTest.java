package app.call.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Message;

import app.call2.CallInfo;
import app.callstate.CallStateMachine;
import app.callstate.IncomingCallHandler;
import app.context.PushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import testing.AppStatics;

/** Call sounds as the call states ask for them, and where the call's audio goes. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private Context context;
    private DataSource ringtone;

    @After
    public void forgetSingletons() throws Exception {
        AppStatics.reset();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ringtone = DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void ring(boolean withRingtone) {
        Message message = Message.obtain();
        message.obj = withRingtone;
        new IncomingCallHandler(PushManager.callManager.ringingState).handleMessage(message);
    }

    @Test
    public void anIncomingCallRingsUntilItIsAnswered() {
        ShadowMediaPlayer.addMediaInfo(ringtone, new ShadowMediaPlayer.MediaInfo(3000, 0));
        ring(true);

        assertEquals(1, players.size());
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        assertEquals(ringtone, shadow.getDataSource());
        assertTrue(shadow.isReallyPlaying());
        assertTrue(players.get(0).isLooping());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, shadow.getAudioAttributes().getUsage());

        CallStateMachine machine = PushManager.callManager;
        machine.ringingState.onExit(machine.connectingState);
        assertSame(ShadowMediaPlayer.State.END, shadow.getState());
    }

    @Test
    public void aRingtoneThatCannotPlayEndsTheCallWithAnAudioError() throws Exception {
        ShadowMediaPlayer.addException(ringtone, new IOException("no ringtone"));
        CallStateMachine machine = PushManager.callManager;
        try {
            ring(true);
            assertEquals(99, CallInfo.getInstance().getEndCallStatus());
            assertSame(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
            for (int i = 0; i < 100 && machine.getStatus() != machine.disconnectingState; i++) {
                Thread.sleep(50);
            }
            assertSame(machine.disconnectingState, machine.getStatus());
        } finally {
            machine.setStatus(machine.idleState);
        }
    }

    @Test
    public void theCallerHearsRingbackThenBusyOrCongestionWhenRefused() {
        PushManager.callManager.dialingState.playRingback();
        SoundPlayer.getInstance().playHangupTone(486);
        SoundPlayer.getInstance().playHangupTone(404);

        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(3, tones.size());
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, tones.get(0).type());
        assertEquals(ToneGenerator.TONE_SUP_BUSY, tones.get(1).type());
        assertEquals(ToneGenerator.TONE_SUP_CONGESTION, tones.get(2).type());
    }

    @Test
    public void aPluggedHeadsetTakesTheCallAudioAndTheLoudspeakerSwitches() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SoundPlayer player = SoundPlayer.getInstance();
        player.setSpeakerphoneOn(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        player.setSpeakerphoneOn(false);
        assertFalse(player.isSpeakerphoneOn());

        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(audioManager).addAvailableCommunicationDevice(earpiece, false);
        shadowOf(audioManager).addAvailableCommunicationDevice(headset, false);
        player.routeToPreferredDevice();
        assertNotNull(audioManager.getCommunicationDevice());
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audioManager.getCommunicationDevice().getType());
    }
}
