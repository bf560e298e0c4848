/*
 * Probes whether the microphone can be opened: it creates a short-lived 44.1 kHz mono AudioRecord,
 * starts it, checks that it reports recording, then stops and releases it.
 */
package app.call2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioRecorderChecker {
    public static boolean canRecordAudio() {
        boolean isRecording;
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            isRecording = false;
            boolean wasStopped;

            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                wasStopped = true;
            } else {
                wasStopped = false;
            }

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }

            recorder.startRecording();

            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            } else {
                // The result is true only if the recorder was stopped before startRecording and is
                // recording after it; an uninitialized recorder returns false early, and the
                // finally block still releases it.
                isRecording = wasStopped;
            }

            recorder.stop();
        } finally {
            recorder.release();
        }
        return isRecording;

    }

}
