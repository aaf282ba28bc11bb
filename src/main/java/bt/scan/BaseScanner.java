/*
 * Holds what every scanner shares: the adapter obtained from BtHelper when the scanner is built, a
 * scanning flag and an optional ScanCallback. Subclasses call startScanning, stopScanning and
 * notifyDeviceFound. Each of these sets the flag where it applies and forwards the event only when
 * a callback has been set.
 */
package bt.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.bluetooth.BtHelper;
import bt.callback.ScanCallback;

public abstract class BaseScanner {

    /**
     * Simple name of the runtime subclass, not of BaseScanner.
     */
    final String tag = this.getClass().getSimpleName();

    private final BluetoothAdapter adapter;
    private boolean scanning = false;
    private ScanCallback callback;

    BaseScanner(Context ctx) {
        this.adapter = BtHelper.getBluetoothAdapter(ctx);
    }

    public BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    boolean isScanning() {
        return this.scanning;
    }

    void notifyDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
        // The field is read once into a local, so the null check and the call always see the same
        // callback even if setCallback runs in between.
        ScanCallback cb = this.callback;
        if (cb != null) {
            cb.onDeviceFound(device, rssi, record);
        }
    }

    void stopScanning() {
        this.scanning = false;
        ScanCallback cb = this.callback;
        if (cb != null) {
            cb.onScanStopped();
        }
    }

    void startScanning() {
        this.scanning = true;
        ScanCallback cb = this.callback;
        if (cb != null) {
            cb.onScanStarted();
        }
    }

    public void setCallback(ScanCallback cb) {
        this.callback = cb;
    }
}
