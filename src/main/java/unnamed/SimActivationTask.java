package unnamed;

/**
 * Repeats after a download until the new subscription is the default data one, then configures
 * its APN on the worker handler; it gives up when runLimit runs out. Either way it cancels its
 * future.
 */
public final class SimActivationTask extends BaseTask {
    private final SimStateHandler simStateHandler;
    private final int subId;
    private final int slot;

    public SimActivationTask(SimStateHandler simStateHandler, int subId, int slot) {
        this.simStateHandler = simStateHandler;
        this.subId = subId;
        this.slot = slot;
    }

    @Override
    public void run() {
        if (EmbeddedIccidUtil.getDefaultDataSubscriptionId() == subId) {
            EsimLogger.info("SimActivationTask", "default data subId is " + subId + ", slot " + slot);
            future.cancel(false);
            handler.post(() -> EsimController.configureApn(simStateHandler.controller, subId));
        } else if (--runLimit <= 0) {
            EsimLogger.info("SimActivationTask", "subId " + subId + " did not become the default data subscription");
            future.cancel(false);
        }
    }
}
