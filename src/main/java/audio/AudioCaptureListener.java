package audio;

public interface AudioCaptureListener {

    void onAudioCaptured(byte[] data, int length);

    void onCaptureError(Exception e);
}
