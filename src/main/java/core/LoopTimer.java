package core;

import java.util.Timer;
import java.util.TimerTask;

import app.log.Log2;

/**
 * Runs a task again and again, a period apart, on its own thread until stopped.
 */
public final class LoopTimer {
    private final long periodMs;
    private final Runnable task;
    private final String name;
    private Timer timer;

    public LoopTimer(long periodMs, Runnable task, String name) {
        this.periodMs = periodMs;
        this.task = task;
        this.name = name;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log2.logError(name + " run failed", e);
                }
            }
        }, periodMs, periodMs);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public synchronized boolean isRunning() {
        return timer != null;
    }
}
