package audio;

/**
 * Interface to be implemented to listen to entropy audio capture results.
 */
public interface EntropyListener {
    /**
     * Called by RandomAudioCapturer when the audio capture completed successfully
     * @param data the captured audio data
     */
    void onCaptured (byte[] data);
    /**
     * Called when the capture failed or was stopped
     */
    void onFailed();
}
