package jitter;

import static org.junit.Assert.assertEquals;

import app.invite.RtpPackets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What arrives over RTP, through JitterBuffer.putPacket, and what AudioPlayer then takes out frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class JitterBufferTest {
    private static final int NO_DATA = -1;

    private JitterBuffer buffer;

    @Before
    public void setUp() {
        buffer = new JitterBuffer(2500);
    }

    /** One 12.2 kbit/s frame whose first byte tells it apart, at RTP sequence seq (timestamp 160 * seq). */
    private void put(int seq, int marker) {
        buffer.putPacket(RtpPackets.amr(160 * seq, new int[] {7}, new byte[][] {frame(31, marker)}));
    }

    private static byte[] frame(int size, int marker) {
        byte[] frame = new byte[size];
        frame[0] = (byte) marker;
        return frame;
    }

    /** The next frame the player gets: its marker, or NO_DATA for a frame to conceal. */
    private int play() {
        Frame frame = new Frame();
        buffer.addFrame(frame);
        return frame.getState() == 2 ? frame.getData()[1] : NO_DATA;
    }

    @Test
    public void outOfOrderPacketsPlayInSequenceAndAMissingOneAsNoData() {
        put(10, 1);
        put(12, 3);
        put(11, 2);
        put(14, 5);
        assertEquals(1, play());
        assertEquals(2, play());
        assertEquals(3, play());
        assertEquals(NO_DATA, play());
        assertEquals(5, play());
    }

    @Test
    public void aPacketArrivingAfterItsTurnIsNotPlayed() {
        put(10, 1);
        put(11, 2);
        put(12, 3);
        assertEquals(1, play());
        assertEquals(2, play());
        put(10, 9);
        assertEquals(3, play());
        put(13, 4);
        assertEquals(4, play());
    }

    @Test
    public void aPacketOfTwoFramesPlaysBoth() {
        buffer.putPacket(RtpPackets.amr(1600, new int[] {7, 7}, new byte[][] {frame(31, 1), frame(31, 2)}));
        put(12, 3);
        assertEquals(1, play());
        assertEquals(2, play());
        assertEquals(3, play());
    }

    @Test
    public void aPacketWhoseTableOfContentsDoesNotMatchItsLengthIsDropped() {
        buffer.putPacket(RtpPackets.amr(1600, new int[] {7}, new byte[][] {frame(20, 1)}));
        assertEquals(NO_DATA, play());
    }
}
