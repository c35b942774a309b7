package unnamed;

/**
 * Starts an eUICC operation off the main thread; onSuccess or onException follows on the
 * dispatcher. The operation's result itself arrives later, through EuiccResultReceiver.
 */
public abstract class ActionTask extends BaseTask {
    public abstract boolean doAction();

    public abstract void onSuccess();

    public abstract void onException(Exception ex);

    @Override
    public final void run() {
        try {
            if (doAction()) {
                dispatcher.post(this::onSuccess);
            }
        } catch (Exception ex) {
            dispatcher.post(() -> onException(ex));
        }
    }
}
