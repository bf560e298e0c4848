package app.invite;

/** Received RTP packets as the media socket hands them to the jitter buffer (the packet's fields are package-private). */
public final class RtpPackets {

    /** An RFC 4867 octet-aligned AMR packet: CMR, one TOC byte per frame, then the frames; tocs hold the frame types. */
    public static RtpHeaderPacket amr(int timestamp, int[] types, byte[][] frames) {
        int size = 12 + 1 + types.length;
        for (byte[] frame : frames) {
            size += frame.length;
        }
        RtpHeaderPacket packet = new RtpHeaderPacket();
        packet.buffer = new byte[size];
        packet.length = size;
        packet.buffer[0] = (byte) 0x80;
        packet.buffer[1] = 114;
        for (int i = 0; i < 4; i++) {
            packet.buffer[4 + i] = (byte) (timestamp >> (24 - 8 * i));
        }
        packet.buffer[12] = (byte) 0xF0;
        int position = 13 + types.length;
        for (int i = 0; i < types.length; i++) {
            packet.buffer[13 + i] = (byte) ((i + 1 < types.length ? 0x80 : 0) | types[i] << 3 | 0x04);
            System.arraycopy(frames[i], 0, packet.buffer, position, frames[i].length);
            position += frames[i].length;
        }
        return packet;
    }
}
