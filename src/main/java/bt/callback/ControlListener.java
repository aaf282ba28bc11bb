package bt.callback;

/**
 * Implementers also receive every StateListener callback.
 */
public interface ControlListener extends StateListener {
    void onSignalUpdate(int status, int value);
    void onModeChanged(int mode);
    void onLevelChanged(int level);
    void onStatusChanged(int status);
}
