package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's threads, one set per process: the executor runs the eUICC calls, the scheduler the
 * delayed and repeating tasks, the dispatcher delivers task outcomes on the main thread, and the
 * worker handler takes what scheduled tasks hand on.
 */
public final class ExecutorProvider {
    private static volatile ExecutorProvider instance;

    public final Handler dispatcher = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    public final WorkerHandler handler = new WorkerHandler();

    public static ExecutorProvider getInstance() {
        if (instance == null) {
            synchronized (ExecutorProvider.class) {
                if (instance == null) {
                    instance = new ExecutorProvider();
                }
            }
        }
        return instance;
    }
}
