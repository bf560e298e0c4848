package audio;

import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowAudioRecord;
import testing.AppStatics;
import testing.Speaker;

/**
 * A call's media, wired as CallHandler.startAudio wires it, with the remote end on this very socket: what the
 * microphone captures is AMR-encoded, packed, sent as SRTP, received into the jitter buffer, decoded and played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class AudioPathTest {
    private static final double TONE_HZ = 400;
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
        CountDownLatch heard = Speaker.listen(5);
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
