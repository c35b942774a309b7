package unnamed;

/**
 * What EuiccResultReceiver reports an operation's outcome to: the controller that started it and
 * the caller's callback.
 */
public final class ActionListener {
    public final EsimController controller;
    public final ResultCallback resultCallback;

    public ActionListener(EsimController controller, ResultCallback resultCallback) {
        this.controller = controller;
        this.resultCallback = resultCallback;
    }
}
