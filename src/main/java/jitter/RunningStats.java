/*
 * Accumulates integer samples into count, min, max, a running mean and a sum of squared
 * deviations, using Welford-style updates. getStdDev takes an integer square root of the
 * population variance from these. reset clears every field before a new series begins.
 */
package jitter;

public final class RunningStats {
    public int count;
    public int max;
    public int mean;
    private int meanRemainder;
    public int min;
    private int sumProducts;
    
    public RunningStats() {
        super();
    }
    
    // integer square root of the variance (Newton's method)
    public final int getStdDev() {
        if(this.count == 0) {
            return 0;
        }

        // For example, samples 10 and 20 leave sumProducts 50 and variance 25; the guess starts at
        // 4, moves to 5 and stops there.
        int variance = this.sumProducts / this.count;
        int shifted = variance >> 2;
        int guess = 1;
        while(shifted != 0) {
            shifted >>= 2;
            guess <<= 1;
        }

        while(true) {
            int next = (variance / guess + guess) >> 1;
            if(guess + next >> 1 == next) {
                return next;
            }

            guess = next;
        }
    }
    
    public final void reset() {
        this.count = 0;
        this.max = 0;
        this.min = 0;
        this.mean = 0;
        this.meanRemainder = 0;
        this.sumProducts = 0;
    }
    
    public final void addSample(final int sample) {
        if(this.count > 0) {
            if(this.min > sample) {
                this.min = sample;
            }

            if(this.max < sample) {
                this.max = sample;
            }
        }
        else {
            this.max = sample;
            this.min = sample;
        }

        ++this.count;
        int delta = sample - this.mean;
        // Integer division drops the fraction, so meanRemainder collects the dropped parts and
        // carries a whole unit into mean once it reaches count in either direction; samples 1 and
        // 2 leave mean 1 and remainder 1.
        this.mean += delta / this.count;
        this.meanRemainder += delta % this.count;
        if(this.meanRemainder >= this.count) {
            ++this.mean;
            this.meanRemainder -= this.count;
        }
        else if(this.meanRemainder <= -this.count) {
            --this.mean;
            this.meanRemainder += this.count;
        }

        // Multiplying the old-mean delta by the distance from the new mean gives the Welford
        // increment, so 10 then 20 adds 0 and then 50.
        this.sumProducts += (sample - this.mean) * delta;
    }
}
