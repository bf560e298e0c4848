/*
 * Renames the running thread to "*" plus getTaskName(), then runs doWork; the name stays set
 * afterwards.
 */
package app.executor;

public abstract class NamedTask implements Runnable {

    public abstract void doWork();

    public abstract String getTaskName();

    @Override
    public final void run() {
        Thread.currentThread().setName("*" + this.getTaskName());
        this.doWork();
    }

}
