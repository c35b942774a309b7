package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A handler on the SDK's own worker thread, where scheduled tasks do their work one at a time.
 */
public final class WorkerHandler extends Handler {
    public WorkerHandler() {
        super(start());
    }

    private static Looper start() {
        HandlerThread thread = new HandlerThread("EasyESIM_worker");
        thread.start();
        return thread.getLooper();
    }
}
