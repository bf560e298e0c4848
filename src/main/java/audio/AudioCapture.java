/*
 * Records 8 kHz mono 16-bit audio on a daemon thread, encodes it to AMR frame by frame and hands
 * each encoded frame to the listener, which is cast to AudioManager2 for both data and error
 * callbacks. start2 creates and starts a capture thread only if none exists, and that thread's
 * start blocks until recording has begun or the thread has ended. The thread attaches noise
 * suppression, echo cancellation and gain control to the record's session when the device can
 * create them. It collects them in the shared effects list, which stop releases before shutting
 * the thread down.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import app.config.AppConfig;
import app.context.AppPreferences;
import app.log.Log2;

import io.kvh.media.amr.AmrEncoder;

import java.util.ArrayList;

/**
 * Audio capture implementation
 */
public final class AudioCapture {

    private final AudioCaptureListener listener;

    /**
     * Non-null while a capture thread exists; start2 does nothing until stop clears it.
     */
    private CaptureThread captureThread;

    /**
     * Holds the effects attached by the current capture thread; the thread constructor replaces
     * this list, so stop releases only effects attached since the latest start2.
     */
    private ArrayList<AudioEffect> effects;

    /**
     * Creates a new audio capture
     * 
     * @param listener Audio capture listener.
     */
    AudioCapture(final AudioCaptureListener listener) {
        this.listener = listener;

        effects = new ArrayList<AudioEffect>();

        // Only logs what the platform reports; attachment happens later on the capture thread,
        // once an AudioRecord session exists.
        final AudioEffect.Descriptor[] queryEffects = AudioEffect.queryEffects();
        Log2.logAt(Log2.infoLevel, "[AudioFX] Available AudioEffects");
        final StringBuffer stringBuffer = new StringBuffer();
        for (AudioEffect.Descriptor descriptor: queryEffects) {
            stringBuffer.append("[AudioFX] ");
            stringBuffer.append(descriptor.name);
            stringBuffer.append(" made by ");
            stringBuffer.append(descriptor.implementor);
            stringBuffer.append(" type ");
            stringBuffer.append(descriptor.connectMode);
            Log2.logAt(Log2.infoLevel, stringBuffer.toString());
            // Reset so each descriptor is logged on its own line.
            stringBuffer.setLength(0);
        }
    }

    /**
     * Starts capturing audio.
     */
    public void start2() {
        if (captureThread == null) {
            captureThread = new CaptureThread(listener);
            captureThread.start();
        }
    }

    /**
     * Stops capturing audio.
     */
    public void stop() {
        // Effects are released before the thread is shut down.
        for (final AudioEffect effect: effects) {
            Log2.logAt(Log2.infoLevel,
                new StringBuilder().append("[AudioFX] Releasing audioEffect ")
                    .append(effect.getClass().getCanonicalName()).toString());
            effect.release();
        }

        if (captureThread != null) {
            captureThread.shutdown();
            // Cleared so a later start2 builds a fresh thread, since a Thread object cannot be
            // started twice.
            captureThread = null;
        }
    }

    static void attachEffects(final AudioCapture instance, final AudioRecord audioRecord) {
        Log2.logAt(Log2.debugLevel, "[AudioFX] Init all audio effects");

        // Each create call returns null when the device offers no such effect; then only a warning
        // is logged and capture goes on without it.
        final NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
        if (ns != null) {
            instance.attachEffect(ns);
        } else {
            Log2.logAt(Log2.warningLevel, "[AudioFX] Unable to create NoiseSuppressor");
        }

        final AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
        if (aec != null) {
            instance.attachEffect(aec);
        } else {
            Log2.logAt(Log2.warningLevel, "[AudioFX] Unable to create AcousticEchoCanceler");
        }

        final AutomaticGainControl agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
        if (agc != null) {
            instance.attachEffect(agc);
        } else {
            Log2.logAt(Log2.warningLevel, "[AudioFX] Unable to create AutomaticGainControl");
        }
    }

    /**
     * Enables the effect and keeps it for release in stop; the enabled state and hasControl are
     * logged so the outcome of enabling is visible.
     */
    private void attachEffect(final AudioEffect audioEffect) {
        audioEffect.setEnabled(true);
        effects.add(audioEffect);
        StringBuffer sb = new StringBuffer("[AudioFX] ");
        sb.append(audioEffect.getClass().getCanonicalName());
        sb.append(" attached ");
        sb.append(" - is Enabled? " + audioEffect.getEnabled());
        sb.append(" - hasControl " + audioEffect.hasControl());
        Log2.logAt(Log2.infoLevel, sb.toString());
    }

    /**
     * Capture thread implementation
     */
    private final class CaptureThread extends Thread {

        private final AudioCaptureListener listener;

        /**
         * Set by run once recording has started and cleared by shutdown; the read loop polls it
         * from the capture thread, hence volatile.
         */
        private volatile boolean runnning;

        /**
         * Lets run tell a failure caused by shutdown apart from a real one; only the latter
         * reaches onCaptureError.
         */
        private volatile boolean shutdownRequested;

        CaptureThread(final AudioCaptureListener listener) {
            this.listener = listener;
            // Daemon, so a capture thread still running does not keep the process alive.
            setDaemon(true);

            effects = new ArrayList<AudioEffect>();
        }

        @Override
        public void start() {
            // Waits on this thread object: run calls notifyAll after startRecording, and the JVM
            // also notifies it when the thread terminates, so a run that fails before recording
            // still releases the caller once isAlive turns false.
            super.start();
            try {
                while (isAlive() && !runnning) {
                    synchronized (this) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        public void shutdown() {
            shutdownRequested = true;
            runnning = false;
            // Joining from the capture thread itself would block forever, so only other threads
            // wait for it to end.
            if (Thread.currentThread() != this) {
                while (isAlive()) {
                    // If the caller is interrupted while joining, the loop interrupts and joins
                    // again until the thread has died.
                    interrupt();

                    try {
                        join();
                    } catch (InterruptedException e) {
                        continue;
                    }

                    break;
                }

            }
        }

        @Override
        public void run() {
            try {

                AmrEncoder.init(0);

                final int bufSize = AudioRecord.getMinBufferSize(
                    8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

                final int pcmSize = 320;
                // Rounds the minimum buffer size up to a multiple of 320 bytes, one 20 ms frame of
                // 160 16-bit samples; for example 1000 becomes 1280, giving a 640-sample buffer.
                final int captureSize = (bufSize % pcmSize != 0 ? ((bufSize / pcmSize) + 1) * pcmSize : bufSize);
                // this is a short buffer, its length is the byte size / 2
                final short captureBuffer[] = new short[captureSize / 2];
                // Fits the largest AMR frame, one header byte plus 31 payload bytes.
                final byte amrFrame[] = new byte[32];


                AppPreferences prefs = AppPreferences.getInstance();
                AppConfig config = prefs.getSettingsManager().getConfig();
                config.getAudio();

                // mic_test defaults to true from Android N upward; true selects the plain MIC
                // source, false VOICE_COMMUNICATION.
                final int audioSource = prefs.getBoolean("AudioSettings.mic_test", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? AudioSource.MIC
                    : AudioSource.VOICE_COMMUNICATION;

                final AudioRecord audioRecord =
                    new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, captureSize);

                // Effects need the session of an initialized record; an uninitialized one ends run
                // through the outer catch.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    attachEffects(AudioCapture.this, audioRecord);
                } else {
                    throw new IllegalStateException("AudioRecord initialization failed");
                }

                try {
                    audioRecord.startRecording();

                    // Set only after startRecording succeeds, so start stops waiting only once
                    // audio is flowing.
                    runnning = true;

                    synchronized (this) {
                        notifyAll();
                    }

                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                    while (runnning) {
                        while (runnning) {

                            // Asks for 160 samples, 20 ms at 8 kHz; the result is a sample count
                            // or a negative error code, and because the loop below steps by 320, a
                            // read of 1 to 160 samples gives one encode and zero or less gives
                            // none.
                            int readBytes = audioRecord.read(captureBuffer, 0, 8000 / 1000 * 20);

                            for (int pos = 0; pos < readBytes; pos += pcmSize) {
                                int encodedSize = AmrEncoder.encode(0, captureBuffer, amrFrame);
                                // Rechecked so no frame reaches the listener after shutdown has
                                // cleared the flag.
                                if (listener != null && runnning) {
                                    ((AudioManager2) listener).onAudioCaptured(amrFrame, encodedSize);
                                }
                            }
                        }
                    }

                } finally {
                    // Runs whether the loop ends by flag or by exception, freeing the record and
                    // the encoder.
                    audioRecord.stop();
                    audioRecord.release();
                    AmrEncoder.exit();
                }
            } catch (final Exception e) {
                if (listener != null && !shutdownRequested) {
                    ((AudioManager2) listener).onCaptureError(e);
                }
            }
        }
    }
}
