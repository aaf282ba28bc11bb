/*
 * Finds classic Bluetooth devices by running the adapter's discovery and listening for its
 * broadcasts. startScan registers the receiver once and starts discovery; each ACTION_FOUND goes
 * to notifyDeviceFound, and the end of discovery stops the scan. release stops the scan and
 * unregisters the receiver.
 */
package bt.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import bt.callback.ScanCallback;

/**
 * Classic scanner: runs the adapter's discovery and reports what it finds.
 */
public class BleManager extends BaseScanner {

    private final Context context;
    /**
     * Prevents registering the receiver twice or unregistering it when it was never registered.
     */
    private boolean registered = false;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // When the broadcast carries no RSSI, Short.MIN_VALUE is passed in its place.
                    notifyDeviceFound(device, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE), null);
                }
            } else if (isScanning()) {
                // Discovery ended by itself.
                stopScanning();
            }
        }
    };

    public BleManager(Context context) {
        super(context);
        this.context = context;
    }

    public void startScan(ScanCallback callback) {
        setCallback(callback);
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discoveryReceiver, filter);
            registered = true;
        }
        // If discovery could not start, for example because the adapter is off, the scan is marked
        // as stopped at once.
        if (getAdapter().startDiscovery()) {
            startScanning();
        } else {
            stopScanning();
        }
    }

    /**
     * A stop the caller asks for is not reported back to it: the callback is dropped first.
     */
    public void stopScan() {
        setCallback(null);
        getAdapter().cancelDiscovery();
        stopScanning();
    }

    public void release() {
        stopScan();
        if (registered) {
            context.unregisterReceiver(discoveryReceiver);
            registered = false;
        }
    }
}
