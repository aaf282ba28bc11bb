package bt.callback;

/**
 * Receives connection-state changes and raw incoming payload bytes.
 */
public interface StateListener {
    void onConnectionStateChanged(boolean connected);
    void onDataReceived(byte[] payload);
}
