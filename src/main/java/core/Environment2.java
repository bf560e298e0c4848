package core;

import java.util.zip.CRC32C;

public final class Environment2 {

    private Environment2() {
    }

    // CRC-32C of a ZRTP frame over buf[0..length) (RFC 6189, 5.1.1).
    public static int computeChecksum(int length, byte[] buf) {
        CRC32C crc = new CRC32C();
        crc.update(buf, 0, length);
        return (int) crc.getValue();
    }
}
