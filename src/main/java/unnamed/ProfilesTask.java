package unnamed;

/**
 * Computes a result off the main thread and reports it on the dispatcher: onSuccess with it,
 * onFailure when there is none (null), onException when the work threw.
 */
public abstract class ProfilesTask extends BaseTask {
    public abstract Object doInBackground();

    public abstract void onSuccess(Object result);

    public abstract void onFailure();

    public abstract void onException(Exception ex);

    @Override
    public final void run() {
        try {
            Object result = doInBackground();
            dispatcher.post(result == null ? this::onFailure : () -> onSuccess(result));
        } catch (Exception ex) {
            dispatcher.post(() -> onException(ex));
        }
    }
}
