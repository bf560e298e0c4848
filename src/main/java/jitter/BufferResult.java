/*
 * Five distinct instances serve as the outcomes of storing a frame in the ring, and callers
 * compare them by reference identity.
 */
package jitter;

public final class BufferResult {
    public static final BufferResult EARLY;
    public static final BufferResult FOUND;
    public static final BufferResult LOST;
    public static final BufferResult NOT_READY;
    public static final BufferResult RESYNC;
    
    static {
        FOUND = new BufferResult();
        RESYNC = new BufferResult();
        NOT_READY = new BufferResult();
        LOST = new BufferResult();
        EARLY = new BufferResult();
    }
}
