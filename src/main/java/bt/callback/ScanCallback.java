/*
 * Reports scan start, scan stop and each device found with its RSSI and record bytes.
 */
package bt.callback;

import android.bluetooth.BluetoothDevice;

public interface ScanCallback {
    void onScanStarted();
    void onScanStopped();
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] record);
}
