package audio;

import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import app.call2.CallHandler;
import app.context.AppPreferences;
import app.invite.ProtocolManager;

import java.net.DatagramSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import testing.AppStatics;

/**
 * A call's media, wired as CallHandler.startAudio wires it, with the remote end on this very socket: what the
 * microphone captures is AMR-encoded, packed, sent as SRTP, received into the jitter buffer, decoded and played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPathTest.Speaker.class)
public class AudioPathTest {
    private static final double TONE_HZ = 400;
    private static volatile CountDownLatch heard;

    /** Robolectric's AudioTrack drops 16-bit writes unseen: this one listens to what AudioPlayer writes. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            double sum = 0;
            int crossings = 0;
            for (int i = offset + 1; i < offset + size; i++) {
                sum += data[i] * (double) data[i];
                if ((data[i] < 0) != (data[i - 1] < 0)) {
                    crossings++;
                }
            }
            // a 400 Hz tone crosses zero about 16 times in 20 ms; silence and noise bursts do not look like it
            if (Math.sqrt(sum / size) > 2000 && crossings > 10 && crossings < 24 && heard != null) {
                heard.countDown();
            }
            return size;
        }
    }

    private AudioManager2 audio;
    private ProtocolManager rtp;

    @After
    public void tearDown() throws Exception {
        if (audio != null) {
            audio.stop();
        }
        if (rtp != null) {
            rtp.stop();
        }
        ShadowAudioRecord.clearSource();
        AppStatics.reset();
    }

    @Test
    public void theCapturedToneIsPlayed() throws Exception {
        AppPreferences.getInstance().put(1, "SipAccountSettings.mAudioFormat");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                sleep(20);
                for (int i = 0; i < size; i++, sample++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * sample / 8000.0));
                }
                return size;
            }
        });
        heard = new CountDownLatch(5);
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }

        CallHandler call = CallHandler.getInstance();
        audio = new AudioManager2(call);
        rtp = new ProtocolManager(call);
        rtp.setSocketParameters(port, port, "127.0.0.1");
        rtp.start(audio, null);
        audio.setSender(rtp.getRtpStack());
        audio.start();
        audio.startTiming();

        assertTrue("no tone reached the speaker", heard.await(10, TimeUnit.SECONDS));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
