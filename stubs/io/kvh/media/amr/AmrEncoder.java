// Stand-in for opencore-amr-android's AmrEncoder (io.kvh:amr, a JNI wrapper of the native AMR-NB codec,
// not served). It packs a 20 ms frame of 160 PCM samples into a frame of the AMR size of the mode:
// one header byte (frame type and quality bit) and that many payload bytes, holding a peak gain and
// 4-bit segment means of the signal. AmrDecoder turns it back into 160 samples: coarse, but audible.
package io.kvh.media.amr;

public class AmrEncoder {

    static final int SAMPLES = 160;
    static final int[] PAYLOAD_SIZES = {12, 13, 15, 17, 19, 20, 26, 31};

    private static boolean dtx;

    public static void init(int dtxMode) {
        dtx = dtxMode != 0;
    }

    public static int encode(int mode, short[] in, byte[] out) {
        int size = PAYLOAD_SIZES[mode];
        int peak = 0;
        for (int i = 0; i < SAMPLES; i++) {
            peak = Math.max(peak, Math.abs(in[i]));
        }
        if (peak == 0 && dtx) {
            out[0] = (byte) 0x7C;
            return 1;
        }
        out[0] = (byte) (mode << 3 | 0x04);
        int gain = peak == 0 ? 0 : 1 + (int) Math.round(Math.log(peak) / Math.log(2) * 16);
        out[1] = (byte) gain;
        int segments = (size - 1) * 2;
        for (int k = 0; k < segments; k++) {
            int from = k * SAMPLES / segments;
            int to = (k + 1) * SAMPLES / segments;
            long sum = 0;
            for (int i = from; i < to; i++) {
                sum += in[i];
            }
            int q = peak == 0 ? 0 : (int) Math.round(sum / (double) (to - from) / peak * 7);
            q = Math.max(-8, Math.min(7, q)) & 0x0F;
            int index = 2 + k / 2;
            out[index] = (byte) (k % 2 == 0 ? q << 4 : (out[index] & 0xF0) | q);
        }
        return size + 1;
    }

    public static void exit() {
        dtx = false;
    }
}
