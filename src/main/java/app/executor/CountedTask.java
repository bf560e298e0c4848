/*
 * Runs onComplete once nTasks calls to release bring the count to zero, unless abort came first;
 * abort calls onAbort at once.
 */
package app.executor;

public abstract class CountedTask {
    private boolean isAbort = false;
    private int nTasks;

    public CountedTask(int nTasks) {
        this.nTasks = nTasks;
    }

    public final void abort() {
        this.isAbort = true;
        this.onAbort();
    }

    public final synchronized void release() {
        this.nTasks--;
        // Only the exact drop to zero fires, so extra releases never repeat onComplete.
        if (this.nTasks == 0 && !this.isAbort) {
            this.onComplete();
        }
    }

    public final boolean isAborted() {
        return this.isAbort;
    }

    protected abstract void onAbort();

    protected abstract void onComplete();
}
