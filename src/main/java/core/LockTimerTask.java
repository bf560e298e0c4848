package core;

import java.util.Timer;
import java.util.TimerTask;

public final class LockTimerTask {
    private final long periodMs;
    private final Runnable action;
    private final String name;
    private Timer timer;

    public LockTimerTask(long periodMs, Runnable action, String name) {
        this.periodMs = periodMs;
        this.action = action;
        this.name = name;
    }

    public synchronized void start() {
        stop();
        timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                action.run();
            }
        }, periodMs, periodMs);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
