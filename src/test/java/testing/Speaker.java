package testing;

import android.media.AudioTrack;

import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's speaker for tests (a shadow, given with @Config(shadows = Speaker.class)): Robolectric's AudioTrack
 * drops 16-bit writes unseen, this one listens to what the app's AudioPlayer writes and counts the 20 ms blocks
 * that carry a tone of 250 to 600 Hz.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    private static volatile CountDownLatch heard;

    /** From now on, counts down once for each block of tone the app plays. */
    public static CountDownLatch listen(int blocks) {
        heard = new CountDownLatch(blocks);
        return heard;
    }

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
        CountDownLatch latch = heard;
        if (Math.sqrt(sum / size) > 2000 && crossings > 10 && crossings < 24 && latch != null) {
            latch.countDown();
        }
        return size;
    }
}
