package unnamed;

import euicc.receiver.EuiccResultReceiver;

/**
 * Records the outcome of a resolution activity (RESULT_OK or RESULT_CANCELED) on the receiver as
 * its pendingResultCode, which shapes how the receiver reports the next result.
 */
public final class ResolutionResultCallback {
    private final EuiccResultReceiver receiver;

    public ResolutionResultCallback(EuiccResultReceiver receiver) {
        this.receiver = receiver;
    }

    public void onResult(int resultCode) {
        EsimLogger.info("EuiccBroadcastReceiver", "resolution result: " + resultCode);
        receiver.pendingResultCode = resultCode;
    }
}
