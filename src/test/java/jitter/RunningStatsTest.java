package jitter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Integer running statistics of the jitter buffer (delay samples in ms). */
public class RunningStatsTest {

    @Test
    public void tracksMinMaxMeanAndStdDev() {
        RunningStats stats = new RunningStats();
        assertEquals(0, stats.getStdDev());
        for (int sample : new int[] {2, 4, 4, 4, 5, 5, 7, 9}) {
            stats.addSample(sample);
        }
        assertEquals(8, stats.count);
        assertEquals(2, stats.min);
        assertEquals(9, stats.max);
        assertEquals(5, stats.mean);
        assertEquals(2, stats.getStdDev());

        stats.reset();
        stats.addSample(-3);
        assertEquals(-3, stats.min);
        assertEquals(-3, stats.max);
    }
}
