package app.threads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The app's background worker threads and the main-thread handler. */
public final class AppThreads {

    private static AppThreads instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppThreads() {
    }

    public static synchronized AppThreads getInstance() {
        if (instance == null) {
            instance = new AppThreads();
        }
        return instance;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return this.executor.submit(task);
    }

    public void execute(Runnable task) {
        this.executor.execute(task);
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }
}
