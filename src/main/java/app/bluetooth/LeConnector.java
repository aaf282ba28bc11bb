/*
 * Runs the GATT side of one OTA device: it opens an LE connection, finds the service, asks for an
 * MTU, turns on notifications and writes frames with response. Each call only starts a request and
 * returns whether it was queued; its outcome comes back later through the callback object, which
 * forwards each event to the listener. The usual order is connect, then discoverServices,
 * requestMtu and enableCharacteristicNotification, and write only after that. The gatt field is
 * shared between callers and the binder thread that delivers callbacks.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.bluetooth.util.Logger;
import bt.callback.ControlListener;

import java.util.UUID;

/**
 * GATT client of one OTA device. Each step reports through the listener: link state to
 * onConnectionStateChanged, services discovered to onServicesDiscovered(status), MTU changed to
 * onMtuChanged(status, mtu), a characteristic written to onCharacteristicWritten(status),
 * notifications enabled to onNotificationEnabled(status) and notified bytes to onDataReceived.
 */
public class LeConnector {
    /**
     * Client Characteristic Configuration descriptor, which switches notifications on.
     */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by connect and by the callback when the link comes up, and cleared by disconnect. Every
     * method copies it to a local first, so a disconnect on another thread cannot null it between
     * the check and the use.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Found by enableCharacteristicNotification and cleared by disconnect; while it is null,
     * write() returns false.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private ControlListener listener;
    /**
     * Used only to tag the state log line.
     */
    private String side;

    public void setSide(String side) {
        this.side = side;
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true once the connection is under way; the link state arrives in onConnectionStateChanged.
     */
    public boolean connect(Context context, BluetoothDevice device) {
        // With no device, no connection is tried and no callback will follow.
        if (device == null) {
            return false;
        }
        // autoConnect false asks for a direct connection attempt; TRANSPORT_LE keeps a dual-mode
        // device off the classic transport.
        BluetoothGatt newGatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        // A null result leaves any earlier gatt in place.
        if (newGatt != null) {
            gatt = newGatt;
        }
        return newGatt != null;
    }

    public boolean discoverServices() {
        BluetoothGatt gatt = this.gatt;
        return gatt != null && gatt.discoverServices();
    }

    public boolean hasCharacteristic(UUID service, UUID characteristic) {
        return getCharacteristic(service, characteristic) != null;
    }

    public boolean requestMtu(int mtu) {
        BluetoothGatt gatt = this.gatt;
        return gatt != null && gatt.requestMtu(mtu);
    }

    /**
     * Keeps the write characteristic for write() and writes the notify characteristic's CCC
     * descriptor; the outcome arrives in onNotificationEnabled.
     */
    public boolean enableCharacteristicNotification(UUID service, UUID write, UUID notify) {
        BluetoothGatt gatt = this.gatt;
        // This is assigned before any check, so it holds the lookup result even when the method
        // then returns false.
        writeCharacteristic = getCharacteristic(service, write);
        BluetoothGattCharacteristic notifyCharacteristic = getCharacteristic(service, notify);
        // setCharacteristicNotification only makes this client pass notifications on; the device
        // starts sending them only after the CCC descriptor write below.
        if (gatt == null || writeCharacteristic == null || notifyCharacteristic == null
                || !gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCC_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // False means the write was not queued, so onDescriptorWrite will not arrive for it.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes with response; completion arrives in onCharacteristicWritten.
     */
    public boolean write(byte[] data) {
        BluetoothGatt gatt = this.gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (gatt == null || characteristic == null) {
            return false;
        }
        // WRITE_TYPE_DEFAULT waits for the device's write response, so onCharacteristicWrite
        // reports the acknowledged write.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Clears the cached services through the hidden BluetoothGatt.refresh().
     */
    public void refresh() {
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return;
        }
        try {
            // refresh is not public API, so it is looked up by reflection; any failure, such as a
            // missing method, is only printed and the cache stays as it was.
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        BluetoothGatt gatt = this.gatt;
        // Cleared before close, so calls made after this point find no gatt and return false.
        this.gatt = null;
        writeCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGatt gatt = this.gatt;
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Runs on the Bluetooth binder thread, not on the caller's thread. Each event is dropped when
     * no listener is set.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug("LeConnector", side + " state " + newState + " status " + status);
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            // The link may come up before connectGatt has returned.
            if (connected) {
                LeConnector.this.gatt = gatt;
            }
            if (listener != null) {
                // Every state other than STATE_CONNECTED is reported as false, including
                // connecting and disconnecting.
                listener.onConnectionStateChanged(connected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (listener != null) {
                listener.onServicesDiscovered(status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (listener != null) {
                // The listener takes the status first, so the two arguments are swapped here.
                listener.onMtuChanged(status, mtu);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (listener != null) {
                listener.onCharacteristicWritten(status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (listener != null) {
                // Every descriptor write is reported this way; in this class only the CCC
                // descriptor is written.
                listener.onNotificationEnabled(status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (listener != null) {
                // The characteristic's value at the time of the callback, that is, the bytes just
                // notified.
                listener.onDataReceived(characteristic.getValue());
            }
        }
    };
}
