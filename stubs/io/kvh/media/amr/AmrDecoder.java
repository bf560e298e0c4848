// Stand-in for opencore-amr-android's AmrDecoder (io.kvh:amr, a JNI wrapper of the native AMR-NB codec,
// not served). It reads the frames AmrEncoder writes (header byte, peak gain, 4-bit segment means) and
// rebuilds 160 PCM samples by joining the segment means with straight lines. Frame types 8 and up
// (comfort noise, no data) give silence.
package io.kvh.media.amr;

public class AmrDecoder {

    private static long handles;

    public static synchronized long init() {
        return ++handles;
    }

    public static void decode(long state, byte[] in, short[] out) {
        int type = (in[0] >> 3) & 0x0F;
        if (type >= AmrEncoder.PAYLOAD_SIZES.length || (in[1] & 0xFF) == 0) {
            java.util.Arrays.fill(out, 0, AmrEncoder.SAMPLES, (short) 0);
            return;
        }
        double peak = Math.pow(2, ((in[1] & 0xFF) - 1) / 16.0);
        int segments = (AmrEncoder.PAYLOAD_SIZES[type] - 1) * 2;
        double[] centre = new double[segments];
        double[] level = new double[segments];
        for (int k = 0; k < segments; k++) {
            int nibble = k % 2 == 0 ? (in[2 + k / 2] >> 4) & 0x0F : in[2 + k / 2] & 0x0F;
            level[k] = (nibble >= 8 ? nibble - 16 : nibble) * peak / 7;
            centre[k] = ((k * AmrEncoder.SAMPLES / segments) + ((k + 1) * AmrEncoder.SAMPLES / segments) - 1) / 2.0;
        }
        int k = 0;
        for (int i = 0; i < AmrEncoder.SAMPLES; i++) {
            while (k < segments - 1 && i > centre[k + 1]) {
                k++;
            }
            double value;
            if (i <= centre[0]) {
                value = level[0];
            } else if (k == segments - 1) {
                value = level[k];
            } else {
                double t = (i - centre[k]) / (centre[k + 1] - centre[k]);
                value = level[k] + (level[k + 1] - level[k]) * t;
            }
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        }
    }
}
