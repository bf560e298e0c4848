package audio;

/**
 * Runtime frame packer for AMR frames.
 */
public final class AmrFramePacker {

    // payload bytes per AMR frame type (taken from bits 3..6 of the frame header)
    public static final int[] frameSizes = {
        12,
        13,
        15,
        17,
        19,
        20,
        26,
        31,
         5,
         6,
         5,
         5,
         0,
         0,
         0,
         0
    };

    /**
     * Layout: byte 0 is set once to 0xF0, headers sit at 1..capacity and payload starts at
     * capacity + 1. That gives 32 bytes per frame: one header plus the largest 31-byte payload in
     * the table.
     */
    private final byte[] buffer;
    private int dataPos;
    /**
     * Frames in the current packet. Frame k's header is at buffer[k], so this is also the index of
     * the last header written.
     */
    private int headerIndex;
    /**
     * Holds a source frame split across write() calls, header byte included. 32 bytes fit the
     * header plus the largest payload.
     */
    private final byte[] pending;
    private int pendingCount;
    private final int capacity;

    public AmrFramePacker(final int frameCount) {
        this.capacity = frameCount;
        buffer = new byte[capacity * 32 + 1];
        headerIndex = 0;
        dataPos = capacity + 1;
        pending = new byte[32];
        pendingCount = 0;
        buffer[0] = (byte) 0xF0;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getHeaderIndex() {
        return headerIndex;
    }

    // Finalize the current packet and prepare for the next one
    public int finishPacket() {
        // header of last frame has MSB = 0
        buffer[headerIndex] &= 0x7F;

        // compact header and data
        int result = dataPos;
        // With fewer frames than capacity, the payload moves down to follow the last header so the
        // packet has no gap. Example: capacity 4 and two 31-byte frames give dataPos 67; the
        // payload moves from 5 to 3 and the result is 65 = 1 + 2 + 62.
        if (headerIndex != capacity) {
            final int dataLen = dataPos - 1 - capacity;
            final int moveTo = headerIndex + 1;
            System.arraycopy(buffer, capacity + 1, buffer, moveTo, dataLen);
            result -= capacity - headerIndex;
        }

        headerIndex = 0;
        dataPos = capacity + 1;
        return result;
    }

    // Add n frames of AMR silence to buffer
    public int addSilence(final int n) {
        final int startHdr = headerIndex;

        // Clamped to capacity, so fewer than n frames may be added; the return value says how
        // many.
        headerIndex = startHdr + n;
        if (headerIndex > capacity) {
            headerIndex = capacity;
        }
        // Headers are written top down to startHdr + 1. 0xFC selects table entry 15, which has no
        // payload, so dataPos stays as is.
        int i = headerIndex;
        while (i != startHdr) {
            buffer[i--] = (byte) 0xFC;
        }
        return headerIndex - startHdr;
    }

    // Copy AMR frames from src to buffer
    // Returns number of consumed source bytes
    public int write(final int offset, final byte[] src, final int numBytes) {
        int srcPos;
        int srcEnd;
        int frameSize;

        // Source holds whole frames as a header byte followed by frameSizes[type] payload bytes.
        // Fewer than numBytes are consumed only when the packet fills; the caller must finish it
        // and pass the rest again.
        srcPos = offset;
        srcEnd = srcPos + numBytes;

        // If a partial frame is pending we try to fill it
        if (pendingCount != 0) {
            frameSize = frameSizes[(pending[0] >> 3) & 0x0F];
            // A frame needs frameSize + 1 bytes in total. Until that is reached, all input is
            // buffered and reported as consumed.
            if (frameSize >= pendingCount + numBytes) {
                System.arraycopy(src, srcPos, pending, pendingCount, numBytes);
                pendingCount += numBytes;
                return numBytes;
            }
            // Complete the pending frame
            headerIndex++;
            // frame header, set MSB = 1 to mark more frames are follow
            buffer[headerIndex] = (byte) (pending[0] | 0x80);
            System.arraycopy(pending, 1, buffer, dataPos, pendingCount - 1);
            // pending[0] is the header, so pendingCount - 1 payload bytes are already held.
            final int remaining = frameSize - (pendingCount - 1);
            dataPos += frameSize;
            System.arraycopy(src, srcPos, buffer, dataPos - remaining, remaining);
            srcPos += remaining;
            pendingCount = 0;
        }

        while (srcPos != srcEnd && headerIndex != capacity) {
            final byte hdr = src[srcPos];
            frameSize = frameSizes[(hdr >> 3) & 0x0F];

            // A frame needs 1 + frameSize bytes. If they are not all present, the tail goes to
            // pending and counts as consumed.
            if (srcPos + frameSize >= srcEnd) {
                pendingCount = srcEnd - srcPos;
                System.arraycopy(src, srcPos, pending, 0, pendingCount);
                return numBytes; // consumed all input bytes
            }

            headerIndex++;
            buffer[headerIndex] = (byte) (hdr | 0x80);
            srcPos++;
            System.arraycopy(src, srcPos, buffer, dataPos, frameSize);
            srcPos += frameSize;
            dataPos += frameSize;
        }
        return srcPos - offset; // consumed bytes
    }
}
