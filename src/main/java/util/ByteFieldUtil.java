package util;

// Big-endian integer fields of a packet buffer, over the bytes [begin, end).
public final class ByteFieldUtil {

    private ByteFieldUtil() {
    }

    public static int readField(int begin, byte[] buf, int end) {
        int value = 0;
        for (int i = begin; i < end; i++) {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }

    public static void writeField(long value, int begin, byte[] buf, int end) {
        for (int i = end - 1; i >= begin; i--) {
            buf[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }
}
