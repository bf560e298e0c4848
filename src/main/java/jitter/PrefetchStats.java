package jitter;

import android.support.v4.media.g_2;
import android.support.v4.media.h_2;

public final class PrefetchStats {
    public int avgBurst;
    public int avgDelay;
    public int bufferSize;
    public int burstCount;
    public int delayDeviation;
    public int emptyCount;
    public int lostCount;
    public int maxDelay;
    public int maxPrefetch;
    public int minDelay;
    public int minPrefetch;
    public int normalCount;
    public int prefetch;
    private StringBuffer text;
    
    public PrefetchStats() {
        super();
        this.text = new StringBuffer(200);
    }
    
    public final String toCsv() {
        this.text.delete(0, this.text.length());
        g_2.f(h_2.g(""), this.minPrefetch, this.text);
        g_2.f(h_2.g(","), this.maxPrefetch, this.text);
        g_2.f(h_2.g(","), this.burstCount, this.text);
        g_2.f(h_2.g(","), this.prefetch, this.text);
        g_2.f(h_2.g(","), this.bufferSize, this.text);
        g_2.f(h_2.g(","), this.avgDelay, this.text);
        g_2.f(h_2.g(","), this.minDelay, this.text);
        g_2.f(h_2.g(","), this.maxDelay, this.text);
        g_2.f(h_2.g(","), this.delayDeviation, this.text);
        g_2.f(h_2.g(","), this.avgBurst, this.text);
        g_2.f(h_2.g(","), this.lostCount, this.text);
        g_2.f(h_2.g(","), this.emptyCount, this.text);
        return this.text.toString();
    }
    
    @Override
    public final String toString() {
        this.text.delete(0, this.text.length());
        this.text.append("prefetch[");
        g_2.f(h_2.g("min="), this.minPrefetch, this.text);
        g_2.f(h_2.g(",max="), this.maxPrefetch, this.text);
        g_2.f(h_2.g(",pre="), this.prefetch, this.text);
        g_2.f(h_2.g("],delay[avg="), this.avgDelay, this.text);
        g_2.f(h_2.g(",min="), this.minDelay, this.text);
        g_2.f(h_2.g(",max="), this.maxDelay, this.text);
        g_2.f(h_2.g(",dev="), this.delayDeviation, this.text);
        g_2.f(h_2.g("],burst="), this.burstCount, this.text);
        g_2.f(h_2.g(",avgBurst="), this.avgBurst, this.text);
        g_2.f(h_2.g(",size="), this.bufferSize, this.text);
        g_2.f(h_2.g(",lost="), this.lostCount, this.text);
        g_2.f(h_2.g(",empty="), this.emptyCount, this.text);
        return this.text.toString();
    }
}
