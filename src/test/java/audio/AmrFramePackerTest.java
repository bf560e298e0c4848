package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** RTP payload packing of AMR 12.2 frames (1 header byte + 31 payload bytes each), octet-aligned. */
public class AmrFramePackerTest {

    private static byte[] frame(int fill) {
        byte[] frame = new byte[32];
        Arrays.fill(frame, (byte) fill);
        frame[0] = 0x3C; // frame type 7, quality bit
        return frame;
    }

    @Test
    public void fullPacketKeepsTocAndMarksLastEntry() {
        AmrFramePacker packer = new AmrFramePacker(2);
        byte[] src = new byte[64];
        System.arraycopy(frame(1), 0, src, 0, 32);
        System.arraycopy(frame(2), 0, src, 32, 32);

        assertEquals(64, packer.write(0, src, 64));
        assertEquals(65, packer.finishPacket());
        byte[] out = packer.getBuffer();
        assertEquals((byte) 0xF0, out[0]);
        assertEquals((byte) 0xBC, out[1]); // more frames follow
        assertEquals((byte) 0x3C, out[2]); // last frame
        assertEquals(1, out[3]);
        assertEquals(2, out[64]);
        assertEquals(0, packer.getHeaderIndex());
    }

    @Test
    public void shortPacketIsCompactedAndSplitFrameIsJoined() {
        AmrFramePacker whole = new AmrFramePacker(3);
        whole.write(0, frame(5), 32);
        int length = whole.finishPacket();

        AmrFramePacker split = new AmrFramePacker(3);
        byte[] src = frame(5);
        assertEquals(10, split.write(0, src, 10));
        assertEquals(22, split.write(10, src, 22));

        assertEquals(33, length);
        assertEquals(length, split.finishPacket());
        assertArrayEquals(Arrays.copyOf(whole.getBuffer(), length), Arrays.copyOf(split.getBuffer(), length));
        assertEquals(5, whole.getBuffer()[2]);
    }

    @Test
    public void silenceStopsAtCapacity() {
        AmrFramePacker packer = new AmrFramePacker(3);
        assertEquals(2, packer.addSilence(2));
        assertEquals(1, packer.addSilence(5));
        assertEquals((byte) 0xFC, packer.getBuffer()[3]);
        assertEquals(0, packer.write(0, frame(1), 32)); // packet full: nothing consumed
    }
}
