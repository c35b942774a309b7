package unnamed;

/**
 * Hands a successful download's callback to SimStateChangeReceiver, which reports it once the SIM
 * is LOADED.
 */
public final class SimStateHandler {
    public final EsimController controller;
    public final DownloadProfileCallback callback;

    public SimStateHandler(EsimController controller, DownloadProfileCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }
}
