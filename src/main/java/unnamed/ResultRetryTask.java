package unnamed;

import euicc.receiver.EuiccResultReceiver;

/**
 * Reports an eUICC connection error: it hands one dispatch of 10000, the network code that
 * downloadProfile also gives, to the worker handler.
 */
public final class ResultRetryTask extends BaseTask {
    private final EuiccResultReceiver receiver;

    public ResultRetryTask(EuiccResultReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        handler.post(() -> receiver.dispatchResult(10000));
    }
}
