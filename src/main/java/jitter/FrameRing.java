/*
 * Keeps a circular array of frames addressed by sequence number. lastSeq is the sequence held at
 * readIndex, and count is how many slots from readIndex the stored frames span, gaps included.
 * fetch writes an incoming frame into the slot for its sequence, offer copies the oldest slot out
 * and advances, and discard drops slots from the front. discarded tracks the slots marked state 5
 * inside the span, which recycleFrame and getAvailable rely on.
 */
package jitter;

public final class FrameRing {
    private int capacity;
    private int count;
    private int discarded;
    private Frame[] frames;
    private int lastSeq;
    private int readIndex;
    
    public FrameRing(final int capacity) {
        super();
        int i;
        this.capacity = capacity;
        this.discarded = 0;
        this.readIndex = 0;
        this.lastSeq = 0;
        this.count = 0;
        this.frames = new Frame[capacity];
        i = 0;
        while(i < this.frames.length) {
            this.frames[i] = new Frame();
            ++i;
        }

        this.reset();
    }
    
    /**
     * Freeing a state-5 slot must lower discarded so it stays equal to the number of marked slots;
     * a counter already at zero means that bookkeeping broke, so this throws.
     */
    private void recycleFrame(final int index) {
        if(this.frames[index].getState() == 5) {
            if(this.discarded <= 0) {
                throw new RuntimeException(new StringBuilder("FAILED: discardedNum = ").append(this.discarded).toString());
            }

            this.discarded = this.discarded - 1;
        }

        this.frames[index].setState(1);
    }
    
    final boolean offer(final Frame frame) {
        // Leading marked slots are skipped one at a time, so the reader never returns a frame that
        // was stored as lost.
        while(this.frames[this.readIndex].getState() == 5) {
            this.discard(1);
        }

        if(this.count == 0) {
            return false;
        }

        // The head may still be an unfilled gap in state 1, and the caller receives it as such.
        this.frames[this.readIndex].copyTo(frame);
        this.frames[this.readIndex].setState(1);
        ++this.lastSeq;
        this.readIndex = (this.readIndex + 1) % this.capacity;
        this.count = this.count - 1;
        return true;
    }
    
    final BufferResult fetch(final int position, final Frame frame) {
        // A sequence less than 100 behind the read point is reported as early. A larger gap
        // re-anchors lastSeq so the existing count ends just before position. For example, lastSeq
        // 500 with position 450 returns EARLY, while position 100 with count 3 sets lastSeq to 97.
        if (position < this.lastSeq) {
            if (this.lastSeq - position < 100) {
                return BufferResult.EARLY;
            }
            this.lastSeq = position - this.count;
        }
        if (this.count == 0) {
            this.lastSeq = position;
        }
        int offset = position - this.lastSeq;
        // Offsets up to 3000 past the window ask the caller to discard and retry, while larger
        // jumps reset the ring and restart at position.
        if (offset >= this.capacity) {
            if (offset <= 3000) {
                return BufferResult.RESYNC;
            }
            this.reset();
            this.lastSeq = position;
            offset = 0;
        }
        int index = (this.readIndex + offset) % this.capacity;
        // A slot not in state 1 already holds a frame for this sequence, so duplicates are
        // refused.
        if (this.frames[index].getState() != 1) {
            return BufferResult.NOT_READY;
        }
        frame.copyTo(this.frames[index]);
        // The span grows only when position lies at or past its end. With lastSeq 10, count 3 and
        // position 15 the offset is 5, count becomes 6, and sequences 13 and 14 stay as gaps.
        if (this.lastSeq + this.count <= position) {
            this.count = offset + 1;
        }
        if (2 == frame.getState()) {
            return BufferResult.FOUND;
        }
        // A non-payload frame still claims its slot, but it is marked so that offer skips it.
        this.frames[index].setState(5);
        this.discarded = this.discarded + 1;
        return BufferResult.LOST;
    }
    
    final int discard(int amount) {
        if(amount > this.count) {
            amount = this.count;
        }

        if(amount == 0) {
            return 0;
        }

        int index = this.readIndex;
        int firstPart;
        int wrapped;
        // A run that crosses the array end is split; with capacity 10, readIndex 8 and amount 4,
        // slots 8 and 9 are freed first and then 0 and 1 below.
        if(index + amount > this.capacity) {
            firstPart = this.capacity - index;
            wrapped = amount - firstPart;
        }
        else {
            firstPart = amount;
            wrapped = 0;
        }

        while(index < this.readIndex + firstPart) {
            this.recycleFrame(index);
            ++index;
        }

        // the rest wraps around to the start of the array
        if(wrapped != 0) {
            for(int i = 0; i < wrapped; ++i) {
                this.recycleFrame(i);
            }
        }

        this.lastSeq = this.lastSeq + amount;
        this.readIndex = (this.readIndex + amount) % this.capacity;
        this.count = this.count - amount;
        return amount;
    }
    
    final void reset() {
        int i;
        this.readIndex = 0;
        this.lastSeq = -9999;
        this.count = 0;
        this.discarded = 0;
        for(i = 0; i < this.frames.length; ++i) {
            this.frames[i].setState(1);
        }
    }
    
    /**
     * Gaps inside the span count as available, but slots marked as discarded do not.
     */
    final int getAvailable() {
        return this.count - this.discarded;
    }
    
    final int getLastSeq() {
        return this.lastSeq;
    }
}
