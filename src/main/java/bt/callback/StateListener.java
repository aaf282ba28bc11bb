package bt.callback;

/**
 * Receives scan-state changes and raw incoming payload bytes.
 */
public interface StateListener {
    void onScanStateChanged(boolean scanning);
    void onDataReceived(byte[] payload);
}
