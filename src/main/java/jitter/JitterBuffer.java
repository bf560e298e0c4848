/*
 * Adapts the playout delay for a stream of speech frames. putPacket splits each received packet
 * into frames and places them in a FrameRing by sequence, while addFrame pulls one frame per call
 * into the caller's frame. Both entry points are synchronized and share the ring and one scratch
 * Frame. Runs of placements between reads are measured as burst, and setMode samples each finished
 * run to raise or lower targetDelay and startupDelay. placeFrame drops frames more often as the
 * buffer fills relative to that target. In state 3, reads return state-3 frames until startupDelay
 * frames are available again.
 */
package jitter;

import app.context.AppPreferences;
import app.invite.RtpHeaderPacket;
import app.log.Log2;
import audio.AmrFramePacker;

public final class JitterBuffer {
    /**
     * A nonzero value makes startupDelay follow targetDelay; it comes from the initial prefetch
     * setting, so a setting below 20 ms makes it zero.
     */
    private int adaptive;
    private int belowTargetCount;
    /**
     * Counts consecutive events of the current mode and is reset to zero on every mode change.
     */
    private int burst;
    private Frame frame;
    private int frameDuration;
    private RunningStats generalStats;
    private int lostCount;
    private int maxDelay;
    private int maxFrames;
    private int maxPrefetch;
    private int minPrefetch;
    /**
     * The mode is 2 after a frame was placed and 3 after a frame was read, and only a change
     * between them runs setMode's bookkeeping.
     */
    private int mode;
    private int normalCount;
    private RunningStats packetStats;
    private int peakDelay;
    private int rejectedCount;
    private FrameRing ring;
    /**
     * Holds the sequence of the last frame that placeFrame dropped to shrink the buffer.
     */
    private int sequenceOffset;
    private int startupDelay;
    private int state;
    private int targetDelay;
    private int warmupCount;
    
    public JitterBuffer(final int bufferMillis) {
        super();
        // Each ring slot covers 20 ms, so 1000 ms gives 50 slots and a default target of 40.
        int frames = bufferMillis / 20;
        this.frame = new Frame();
        this.packetStats = new RunningStats();
        this.generalStats = new RunningStats();
        this.ring = new FrameRing(frames);
        this.frameDuration = 20;
        int defaultTarget = frames * 4 / 5;
        this.startupDelay = Math.min(15, defaultTarget);
        this.minPrefetch = 0;
        this.maxPrefetch = defaultTarget;
        this.maxFrames = frames;
        this.maxDelay = 50;
        this.sequenceOffset = 0;
        this.packetStats.reset();
        this.generalStats.reset();
        this.burst = 0;
        this.mode = 1;
        this.belowTargetCount = 0;
        this.setState(1);
        this.warmupCount = 0;
        this.peakDelay = 0;
        this.ring.reset();
        AppPreferences.getInstance().getSettingsManager().getConfig().getAudio();
        // Millisecond settings are turned into frames by integer division, so the values 150, 60
        // and 240 passed here give 7, 3 and 12 frames, which replace the figures computed above.
        int initialFrames = AppPreferences.getInstance().getInt(150, "AudioSettings.mJBInitialPrefetchDelay") / 20;
        int minFrames = AppPreferences.getInstance().getInt(60, "AudioSettings.mJBMinPrefetchDelay") / 20;
        int maxFramesSetting = AppPreferences.getInstance().getInt(240, "AudioSettings.mJBMaxPrefetchDelay") / 20;
        this.adaptive = initialFrames;
        this.startupDelay = initialFrames;
        this.minPrefetch = minFrames;
        this.maxPrefetch = maxFramesSetting;
    }
    
    private void placeFrame(final int sequence, final Frame frame) {
        int available = this.ring.getAvailable();
        int fillLevel = 0;
        // Only state 2 may drop frames. fillLevel is how many multiples of the larger of
        // targetDelay and burst are buffered. Reference 4 with 9 available gives 2, which the
        // small-reference rule clears, while reference 10 with 25 available keeps 2.
        if(this.state == 2) {
            int reference = Math.max(this.targetDelay, this.burst);
            if(reference != 0) {
                fillLevel = available / reference;
            }
            else {
                fillLevel = 0;
            }

            if(reference <= 5 && fillLevel < 3) {
                fillLevel = 0;
            }
        }

        // the fuller the buffer, the more often a frame is dropped to shrink it
        int dropInterval = 0;
        if(fillLevel != 0) {
            if(fillLevel == 1) {
                dropInterval = 7;
            }
            else if(fillLevel == 2) {
                dropInterval = 5;
            }
            else {
                dropInterval = 4;
            }
        }

        int elapsed = sequence - this.sequenceOffset;
        // A drop needs at least dropInterval sequences since the previous drop, and the frame is
        // marked state 5 so the ring stores it as lost.
        if(dropInterval != 0 && elapsed >= dropInterval) {
            frame.setState(5);
            this.sequenceOffset = sequence;
        }

        BufferResult result = this.ring.fetch(sequence, frame);
        while(result == BufferResult.RESYNC) {
            // excess moves lastSeq forward until the sequence lands in the last slot; with lastSeq
            // 100, maxFrames 50 and sequence 160, it discards 11 and the offset becomes 49. If the
            // ring holds fewer frames, discard empties it and the next fetch re-anchors at the
            // sequence.
            int excess = sequence - this.ring.getLastSeq() - this.maxFrames + 1;
            int dropped = this.ring.discard(excess);
            result = this.ring.fetch(sequence, frame);
            this.lostCount += dropped;
        }

        int availableAfter = this.ring.getAvailable();
        if(result == BufferResult.FOUND) {
            if(this.state == 3 && availableAfter >= this.startupDelay) {
                this.setState(2);
            }

            // burst grows by how much the buffer grew, or by one when filling a gap left it
            // unchanged, and placing past the span's end also counts the skipped gaps.
            this.burst += availableAfter > available ? availableAfter - available : 1;
            this.setMode(2);
        }
        else {
            // EARLY, NOT_READY and LOST outcomes all count here, including frames dropped above.
            ++this.lostCount;
        }
    }
    
    private void setState(final int newState) {
        if(this.state == newState) {
            return;
        }
        Log2.logAt(Log2.infoLevel, new StringBuffer("JBuffer.setStatus ").append(this.state).append(" -> ").append(newState).toString());
        this.state = newState;
    }
    
    private void setMode(final int newMode) {
        if(this.mode == newMode) {
            return;
        }

        this.mode = newMode;
        // In state 1, mode changes only count toward warm-up; once ten have been counted, the next
        // switch to mode 3 moves to state 2 and caps burst at maxDelay.
        if(this.state == 1) {
            if(++this.warmupCount < 10 || newMode != 3) {
                this.burst = 0;
                return;
            }

            this.setState(2);
            this.burst = Math.min(this.burst, this.maxDelay);
        }

        // On a switch to reading, burst reflects the placements since the last read plus this
        // read, and runs above maxDelay are ignored.
        if(newMode == 3 && this.burst <= this.maxDelay) {
            this.generalStats.addSample(this.burst);
            this.peakDelay = Math.max(this.peakDelay, this.burst);
            if(this.burst < this.targetDelay) {
                // The target shrinks only after more than 20 short runs in a row, by a third of
                // its distance above the peak and at least one frame; target 9 with peak 3 gives
                // step 2 and target 7.
                if(++this.belowTargetCount > 20) {
                    int step = (this.targetDelay - this.peakDelay) / 3;
                    this.targetDelay = this.targetDelay - (step >= 1 ? step : 1);
                    // With adaptive on, startupDelay tracks the new target but never drops below
                    // minPrefetch.
                    if(this.adaptive != 0) {
                        this.startupDelay = this.targetDelay;
                        if(this.targetDelay < this.minPrefetch) {
                            this.startupDelay = this.minPrefetch;
                        }
                    }

                    this.peakDelay = 0;
                    this.belowTargetCount = 0;
                }
            }
            else if(this.burst > this.targetDelay) {
                // A longer run raises the target straight to the peak seen so far, capped at four
                // fifths of the ring.
                this.targetDelay = Math.min(this.peakDelay, this.maxFrames * 4 / 5);
                // Here startupDelay tracks the raised target but never exceeds maxPrefetch.
                if(this.adaptive != 0) {
                    this.startupDelay = this.targetDelay;
                    if(this.targetDelay > this.maxPrefetch) {
                        this.startupDelay = this.maxPrefetch;
                    }
                }

                this.belowTargetCount = 0;
            }
            else {
                this.belowTargetCount = 0;
            }
        }

        this.burst = 0;
    }
    
    public final synchronized void addFrame(final Frame frame) {
        // While refilling, the caller gets a state-3 frame and nothing is taken from the ring.
        if(this.state == 3) {
            frame.setState(3);
            ++this.rejectedCount;
        }
        else if(this.ring.offer(frame)) {
            // A head that was a gap arrives in a non-payload state, so it is reset to the state-1
            // marker and counted in normalCount.
            if(frame.getState() != 2) {
                frame.setState(1);
                ++this.normalCount;
            }

            // The first read after placements samples delay as the buffered frames plus the one
            // just read, times 20 ms, so 4 left gives 100 ms.
            if(this.mode == 2) {
                int size = this.ring.getAvailable() + 1;
                this.packetStats.addSample(size * this.frameDuration);
            }
        }
        else {
            // An empty ring starts refilling only when startupDelay is nonzero, and the caller
            // gets a state-4 frame either way.
            if(this.startupDelay != 0) {
                this.setState(3);
            }

            frame.setState(4);
            ++this.rejectedCount;
        }

        // Consecutive reads add to burst without a mode change, so only the first read after
        // placements runs setMode's sampling.
        ++this.burst;
        this.setMode(3);
    }
    
    public final void fillStats(final PrefetchStats stats) {
        stats.minPrefetch = this.minPrefetch;
        stats.maxPrefetch = this.maxPrefetch;
        // burstCount reports targetDelay and prefetch reports startupDelay, both in frames, while
        // the delay fields are in milliseconds.
        stats.burstCount = this.targetDelay;
        stats.prefetch = this.startupDelay;
        stats.bufferSize = this.ring.getAvailable();
        RunningStats delay = this.packetStats;
        stats.avgDelay = delay.mean;
        stats.minDelay = delay.min;
        stats.maxDelay = delay.max;
        stats.delayDeviation = delay.getStdDev();
        stats.avgBurst = this.generalStats.mean;
        stats.lostCount = this.lostCount;
        stats.emptyCount = this.rejectedCount;
        stats.normalCount = this.normalCount;
    }
    
    public final synchronized void putPacket(final RtpHeaderPacket packet) {
        byte[] buffer = packet.getBuffer();
        int length = packet.getPayloadLength();
        int header = packet.getHeaderLength();
        int lastSpeechEntry = 0;
        int tocCount = 0;
        int dataSize = 0;
        // walk the table of contents; a valid packet ends exactly after its frame data
        while(true) {
            // TOC entries start one byte after the header, so payload offset zero is skipped.
            // Types 9 to 13 invalidate the packet, and bit 7 set means another entry follows.
            if(++tocCount < length) {
                byte toc = buffer[header + tocCount];
                int type = toc >> 3 & 15;
                if(type < 9 || type >= 14) {
                    dataSize += AmrFramePacker.frameSizes[type];
                    if((toc & 128) != 0) {
                        continue;
                    }

                    // For example, one entry whose frame size is 31 validates only when length is
                    // 33, counting the skipped byte and the entry itself.
                    if(length == tocCount + 1 + dataSize) {
                        break;
                    }
                }
            }

            // Every failed check ends here with tocCount zeroed, which marks the packet invalid.
            tocCount = 0;
            break;
        }

        if(tocCount == 0) {
            Log2.logAt(Log2.infoLevel, "Dropping invalid packet!");
            return;
        }

        byte[] data = packet.getBuffer();
        int base = packet.getHeaderLength();
        int position = base + tocCount + 1;
        for(int entry = 1; entry <= tocCount; ++entry) {
            // Only entries up to the last speech type, below 9, are placed, and trailing
            // non-speech entries are ignored.
            if((data[base + entry] & 127) >> 3 < 9) {
                lastSpeechEntry = entry;
            }
        }

        if(lastSpeechEntry == 0) {
            return;
        }

        // Entry n takes sequence timestamp / 160 + n - 1, so timestamp 3200 gives 20 for the first
        // entry.
        int firstSequence = packet.getTimestamp() / 160;
        for(int entry = 1; entry <= lastSpeechEntry; ++entry) {
            int type = (data[base + entry] & 127) >> 3;
            int size = AmrFramePacker.frameSizes[type];
            // Non-speech entries before the last speech entry still advance position, and their
            // sequence is left unplaced.
            if(type < 9) {
                // fetch copies the scratch frame into a ring slot before the next entry overwrites
                // it.
                this.frame.setPayload(type, data, position, size);
                this.placeFrame(firstSequence + entry - 1, this.frame);
            }

            position += size;
        }
    }
}
