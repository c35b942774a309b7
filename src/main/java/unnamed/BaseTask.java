package unnamed;

import android.os.Handler;

import java.util.concurrent.ScheduledFuture;

/**
 * A piece of the SDK's background work. Whoever queues it sets what it uses: the dispatcher for
 * its outcome callbacks, or the worker handler, the future of its scheduling and, for a repeating
 * task, the runs it has left.
 */
public abstract class BaseTask implements Runnable {
    public Handler dispatcher;
    public WorkerHandler handler;
    public ScheduledFuture<?> future;
    public int runLimit;
}
