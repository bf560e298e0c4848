/*
 * Collects audio for random seeding on its own named thread. run records from the microphone for
 * about ten seconds, reading one minimum-size buffer every 500 ms, and seeds the platform random
 * generator with the last buffer read. The listener gets onCaptured with that buffer after a full
 * capture, or onFailed after a stop request or an error; either call comes from this thread once
 * the recorder is released.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;

import app.log.Log2;

import zorg.platform.android.AndroidPlatform;

/**
 * Entropy audio capturer implementation
 */
public final class RandomAudioCapturer extends Thread {

    /**
     * Set by stopCapture from another thread; run checks it after each read, so a stop takes
     * effect within about 500 ms.
     */
    private boolean stopRequested = false;

    private AudioRecord recorder;

    private EntropyListener callbackHandler;

    /**
     * True only when the full ten-second loop ended and the seed was applied.
     */
    private boolean completed = false;

    private static int instanceCount;

    /**
     * Initializes the entropy audio capturer.
     * 
     * @param listener Listener to be notified about audio captured events.
     */
    public RandomAudioCapturer(final EntropyListener listener) {
        // The static counter gives each capturer a distinct thread name.
        super(new StringBuilder("EntropyCollector-").append(instanceCount++).toString());
        callbackHandler = listener;
        stopRequested = false;
    }

    /**
     * Force capture stop.
     */
    public void stopCapture() {
        Log2.logAt(Log2.debugLevel, "Force Random audio capturer stop!!!");
        stopRequested = true;
    }

    @Override
    public void run() {

        final int minBuffer = AudioRecord.getMinBufferSize(
            8000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);

        byte data[] = new byte[minBuffer];
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            recorder = new AudioRecord(
                AudioSource.MIC,
                8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuffer);

            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {

            } else {
                throw new IllegalStateException("RandomAudioCapturer initialization failed");
            }
            recorder.startRecording();
            long mCaptureStart = System.currentTimeMillis();
            try {

                long passed = 0l;

                // passed is measured before the read, so the loop runs until a round begins at
                // least 10 s after recording started, about twenty rounds of 500 ms.
                do {
                    Thread.sleep(500);

                    passed = System.currentTimeMillis() - mCaptureStart;
                    recorder.read(data, 0, data.length);
                    // A stop request leaves through the InterruptedException path with completed
                    // still false.
                    if (stopRequested) {
                        throw new InterruptedException("Force Stop Recording");
                    }
                } while (passed < (1000 * 10));
                // we captured successfully
                completed = true;
                // Only the final buffer, overwritten each round, is used as seed material.
                AndroidPlatform.getInstance().getRandomGenerator().seed(data);
            } catch (final InterruptedException e) {
                Log2.logError("InterruptedException Thread terminating...", e);
            }
        } catch (final Throwable e) {
            Log2.logError("RandomAudioCapturer.run() Exception while capturing audio", e);
        } finally {
            try {

                // Null when building the recorder itself threw.
                if ((recorder != null)) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (final Throwable e) {
                Log2.logError("RandomAudioCapturer.stopRecording() Exception while stopping the audio capture", e);
            }

            Log2.logAt(Log2.infoLevel, "Random audio capturer thread terminating...");
        }

        // The figure logged is the buffer length.
        Log2.logAt(Log2.debugLevel, "Stopped with captured data bytes " + data.length);
        if (completed) {
            callbackHandler.onCaptured(data);
        } else {
            callbackHandler.onFailed();
        }
    }
}
