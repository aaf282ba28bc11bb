/*
 * Adds status callbacks for MTU change, service discovery, characteristic write and notification
 * enabling.
 */
package bt.callback;

public interface ControlListener extends StateListener {
    void onMtuChanged(int status, int mtu);
    void onServicesDiscovered(int status);
    void onCharacteristicWritten(int status);
    void onNotificationEnabled(int status);
}
