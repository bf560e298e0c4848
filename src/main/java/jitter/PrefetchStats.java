/*
 * Carries a snapshot of jitter buffer figures, which JitterBuffer.fillStats writes into the public
 * fields. It renders them either as a CSV line or as a labelled line. Both renderers clear and
 * refill the one StringBuffer the instance holds, so each call rebuilds the text from the current
 * field values.
 */
package jitter;


public final class PrefetchStats {
    public int avgBurst;
    public int avgDelay;
    public int bufferSize;
    /**
     * This field holds targetDelay in frames, not a count of bursts.
     */
    public int burstCount;
    public int delayDeviation;
    public int emptyCount;
    public int lostCount;
    public int maxDelay;
    public int maxPrefetch;
    public int minDelay;
    public int minPrefetch;
    /**
     * normalCount is filled in by fillStats but appears in neither rendering.
     */
    public int normalCount;
    public int prefetch;
    private StringBuffer text;
    
    public PrefetchStats() {
        super();
        this.text = new StringBuffer(200);
    }
    
    public final String toCsv() {
        this.text.delete(0, this.text.length());
        // The column order is min and max prefetch, target, prefetch, buffer size, average, min
        // and max delay, deviation, average burst, lost, and empty.
        this.text.append("" + this.minPrefetch);
        this.text.append("," + this.maxPrefetch);
        this.text.append("," + this.burstCount);
        this.text.append("," + this.prefetch);
        this.text.append("," + this.bufferSize);
        this.text.append("," + this.avgDelay);
        this.text.append("," + this.minDelay);
        this.text.append("," + this.maxDelay);
        this.text.append("," + this.delayDeviation);
        this.text.append("," + this.avgBurst);
        this.text.append("," + this.lostCount);
        this.text.append("," + this.emptyCount);
        return this.text.toString();
    }
    
    @Override
    public final String toString() {
        this.text.delete(0, this.text.length());
        // Brackets group the prefetch and delay figures, and size is the ring's available count.
        this.text.append("prefetch[");
        this.text.append("min=" + this.minPrefetch);
        this.text.append(",max=" + this.maxPrefetch);
        this.text.append(",pre=" + this.prefetch);
        this.text.append("],delay[avg=" + this.avgDelay);
        this.text.append(",min=" + this.minDelay);
        this.text.append(",max=" + this.maxDelay);
        this.text.append(",dev=" + this.delayDeviation);
        this.text.append("],burst=" + this.burstCount);
        this.text.append(",avgBurst=" + this.avgBurst);
        this.text.append(",size=" + this.bufferSize);
        this.text.append(",lost=" + this.lostCount);
        this.text.append(",empty=" + this.emptyCount);
        return this.text.toString();
    }
}
