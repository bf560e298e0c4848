/*
 * Holds one audio frame as a byte array plus a numeric state. The first byte carries the frame
 * type shifted left by three, and payload bytes follow it. setState rewrites the content to a
 * single marker byte for states 1, 3, 4 and 5, while setPayload stores real data with state 2.
 * copyTo moves data, length and state between frames.
 */
package jitter;

public final class Frame {
    private byte[] data;
    private int length;
    private int state;
    
    public Frame() {
        super();
        state = 2;
        data = new byte[32];
        length = 32;
    }
    
    public final void copyTo(final Frame destination) {
        if (destination != null) {
            destination.state = this.state;
            destination.length = this.length;
            if (destination.data.length < this.data.length) {
                destination.data = new byte[this.data.length];
            }

            // Only length bytes are copied, so destination bytes past that keep their old content,
            // and the destination array is replaced only when it is shorter than the source array.
            System.arraycopy(this.data, 0, destination.data, 0, this.length);
            return;
        }

        throw new IllegalArgumentException("Destination frame is null");
    }

    public final void setPayload(final int frameType, final byte[] source, final int offset, final int size) {
        this.setState(2);
        byte[] buffer = this.data;
        buffer[0] = (byte) (frameType << 3);
        // The buffer is the 32-byte array from the constructor unless copyTo grew it, so size plus
        // one must fit or arraycopy throws; type 7, for example, gives header byte 56.
        System.arraycopy(source, offset, buffer, 1, size);
        this.length = size + 1;
    }

    public final void setState(final int state) {
        this.state = state;
        // 0 is not a valid state
        if (state == 0) {
            // The new state is already stored when this throws a NullPointerException.
            throw null;
        }
        switch(state) {
            case 1:
            case 3:
            case 4:
            case 5: {
                this.data[0] = 120;
                this.length = 1;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final byte[] getData() {
        return this.data;
    }
    
    public final int getState() {
        return this.state;
    }
}
