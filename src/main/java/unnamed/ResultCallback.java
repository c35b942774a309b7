package unnamed;

/**
 * Receives the event code of an eUICC operation; the operation's own callback type tells
 * EuiccResultReceiver.dispatchResult which operation it was.
 */
public interface ResultCallback {
    void onResult(int resultCode);
}
