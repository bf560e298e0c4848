package jitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jitter buffer's ring: packets put in any order come out in sequence; late ones are refused, gaps play as no-data. */
public class FrameRingTest {

    private static Frame frame(int marker) {
        Frame frame = new Frame();
        byte[] payload = new byte[12];
        payload[0] = (byte) marker;
        frame.setPayload(0, payload, 0, 12);
        return frame;
    }

    private static int next(FrameRing ring) {
        Frame out = new Frame();
        assertTrue(ring.offer(out));
        return out.getData()[0] == 0x78 ? -1 : out.getData()[1];
    }

    @Test
    public void reordersDropsLateFramesAndFillsGaps() {
        FrameRing ring = new FrameRing(10);
        assertSame(BufferResult.FOUND, ring.fetch(100, frame(1)));
        assertSame(BufferResult.FOUND, ring.fetch(102, frame(3)));
        assertSame(BufferResult.FOUND, ring.fetch(101, frame(2)));
        assertEquals(3, ring.getAvailable());

        assertEquals(1, next(ring));
        assertEquals(2, next(ring));
        assertEquals(3, next(ring));
        assertSame(BufferResult.EARLY, ring.fetch(101, frame(9)));

        ring.fetch(103, frame(4));
        ring.fetch(105, frame(6));
        assertEquals(4, next(ring));
        assertEquals(-1, next(ring));
        assertEquals(6, next(ring));
        assertEquals(0, ring.getAvailable());
    }
}
