/*
 * Plays received audio: start3 creates a fresh AMR decoder and an 8 kHz mono voice-call
 * AudioTrack, then launches a new named thread. playLoop pulls frames from the jitter buffer,
 * decodes each into 160 samples and writes them to the track. Each loop run is bound to the track
 * current when it began, so stop or a later start3 ends it by changing the track field.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import app.listeners.SetupStepRunnable;
import app.log.Log2;

import io.kvh.media.amr.AmrDecoder;

import java.util.Arrays;

import jitter.Frame;
import jitter.JitterBuffer;

/**
 * Audio player for decoding
 */
public final class AudioPlayer {
    private AudioTrack track;
    private JitterBuffer source;

    private long decoderState;
    /**
     * 160 samples is one 20 ms frame at 8 kHz.
     */
    private short[] pcm = new short[160];

    /**
     * Numbers player threads for their names.
     */
    private static int threadCount;

    /**
     * Starts audio playing looping
     */
    public void start3() {

        decoderState = AmrDecoder.init();

        // The previous track is stopped and released before a new one replaces it.
        if (track != null) {
            track.stop();
            track.release();
        }

        final int bufSize = AudioTrack.getMinBufferSize(
            8000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack newTrack = new AudioTrack(
            AudioManager.STREAM_VOICE_CALL,
            8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            bufSize,
            AudioTrack.MODE_STREAM);

        if (newTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            this.track = newTrack;
            track.play();

        } else {
            throw new IllegalStateException("AudioTrack initialization failed");
        }

        final Thread playerThread = new Thread(new SetupStepRunnable(this, 2), "AudioPlayer-" + (threadCount++));
        playerThread.start();
    }

    /**
     * Stops audio playing looping
     */
    public void stop() {
        if (track != null) {
            track.stop();
            track.release();
        }
        // Clearing the field is what makes playLoop exit.
        track = null;

    }

    /**
     * Player loop
     */
    public static void playLoop(AudioPlayer instance) {
        final Frame frame = new Frame();
        final AudioTrack own = instance.track;
        final long state = instance.decoderState;

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            // Exits once the shared track field no longer refers to the track this run started
            // with.
            while (own != null && instance.track == own) {
                instance.source.addFrame(frame);
                AmrDecoder.decode(state, frame.getData(), instance.pcm);
                // When the first data byte equals 0x78, the decoded output is replaced with
                // silence.
                if (frame.getData()[0] == (byte) 0x78) {
                    Arrays.fill(instance.pcm, (short) 0);
                }

                final AudioTrack current = instance.track;
                // Rechecked after decoding, so samples are not written to a track that stop or
                // start3 has replaced meanwhile.
                if (current == own) {
                    current.write(instance.pcm, 0, instance.pcm.length);
                }
            }
        } catch (final NullPointerException e) {
            Log2.logAt(Log2.warningLevel, "Exiting audio player thread");

        } catch (final IllegalStateException e) {

        } catch (final Exception e) {
            Log2.logError("Exception in audio player thread", e);
        }
    }

    /**
     * @param jitterBuffer Jitter buffer associated to the player.
     */
    void setSource(final JitterBuffer jitterBuffer) {
        this.source = jitterBuffer;
    }

}
