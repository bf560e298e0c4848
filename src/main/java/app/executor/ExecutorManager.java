/*
 * Holds one lazily created PgsmExecutorService shared by the app and runs NamedTasks on it. Before
 * handing each task over, it logs the task's name and the pool counters.
 */
package app.executor;

import app.log.Log2;

public final class ExecutorManager {
    private PgsmExecutorService pool;
    private static ExecutorManager instance;

    private ExecutorManager() {
        this.pool = PgsmExecutorService.create();
    }

    public static ExecutorManager getInstance() {
        if (instance == null) {
            instance = new ExecutorManager();
        }
        return instance;
    }

    public final void submit(NamedTask task) {
        Log2.logAt(Log2.infoLevel, "[Executor] add task " + task.getTaskName() + " to pool");
        this.pool.logPoolStats();
        this.pool.execute(task);
    }

    public final PgsmExecutorService getPool() {
        return this.pool;
    }
}
