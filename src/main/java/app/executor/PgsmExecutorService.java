/*
 * Thread pool that logs its counters at debug level before and after each task. It also logs any
 * exception a task throws out of run.
 */
package app.executor;

import app.log.Log2;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PgsmExecutorService extends ThreadPoolExecutor {
    @Override
    protected final void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        Log2.logAt(Log2.debugLevel, "[PGSMExecutorService] Start afterExecute");
        this.logPoolStats();
        // t is non-null only when run() itself throws. Work wrapped by submit() keeps its
        // exception in the Future, so that exception is not logged here.
        if (t != null) {
            Log2.logError("[PGSMExecutorService] The task throws an exception", t);
        }
    }

    final void logPoolStats() {
        StringBuffer buffer = (new StringBuffer("[PGSMExecutorService] Active : ")).append(this.getActiveCount()).append(" PoolSize : ").append(this.getPoolSize()).append(" TaskCount : ").append(this.getTaskCount()).append(" LargestPoolSize : ").append(this.getLargestPoolSize()).append(" CompletedTaskCount : ");
        Log2.logAt(Log2.debugLevel, buffer.append(this.getCompletedTaskCount()).toString());
    }

    @Override
    protected final void beforeExecute(Thread t, Runnable r) {
        Log2.logAt(Log2.debugLevel, "[PGSMExecutorService] Start beforeExecute for thread " + t.getName());
        this.logPoolStats();
        super.beforeExecute(t, r);
    }

    private PgsmExecutorService() {
        // Core size 0, no practical maximum and a SynchronousQueue: each task goes to an idle
        // thread or a new one, and idle threads end after 60 seconds.
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    public static PgsmExecutorService create() {
        return new PgsmExecutorService();
    }

    @Override
    public final void execute(Runnable command) {
        super.execute(command);
    }
}
