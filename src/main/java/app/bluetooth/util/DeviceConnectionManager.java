/*
 * Owns a single BluetoothClient link to a headset, relays its connection and data events to one
 * ConnectionListener, and builds CRC-16-sealed status frames to send over that link. The client is
 * created lazily and registered with sppCallback once, so every connect reuses it; set the
 * listener before connecting to see the first events. isHeadsetConnected starts an asynchronous
 * profile query whose callback records the headset state on the application object and connects to
 * a matching device. On connection a status frame is sent at once, so when that write succeeds
 * onDataSent reaches the listener before onConnectionStateChanged(true).
 */
package app.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.bluetooth.BluetoothClient;

import bt.callback.StateListener;

import com.app.ew002.application.Ew002Application;

import java.util.List;

public class DeviceConnectionManager {

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothClient sppClient;

    private ConnectionListener listener;

    /**
     * Bridges client events to the listener; when no listener is set, events are dropped.
     */
    private final StateListener sppCallback = new StateListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            Logger.info("DeviceManagementUtil onConnectionStateChanged connected = " + connected);
            // Both flags are sent as true right after connecting, before the listener hears about
            // the connection.
            if (connected) {
                sendStatusFrame(true, true);
            }

            if (listener != null) {
                listener.onConnectionStateChanged(connected);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            Logger.info("DeviceManagementUtil onReceive data = " + HexUtils.toHex(data));
            if (listener != null) {
                listener.onDataReceived(data);
            }
        }
    };

    /**
     * Communicate with headphones.
     */
    private void ensureClient() {
        // The client is created and registered only once, so repeated connect calls never register
        // sppCallback again.
        if (sppClient == null) {
            sppClient = new BluetoothClient();
            sppClient.addListener(sppCallback);
        }
    }


    public void connect(BluetoothDevice device) {
        if (sppClient == null) {
            ensureClient();
        }

        // A null device is ignored without error.
        if (sppClient != null && device != null) {
            Logger.info("DeviceManagementUtil connect device name = " + device.getName() + " ,  Address = " + device.getAddress());
            sppClient.connect(device);
        }
    }

    /**
     * Disconnect
     */
    public void disconnect() {
        // The client is kept after disconnecting, so a later connect reuses it along with its
        // registered callback.
        if (sppClient != null) {
            sppClient.disconnect();
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Prefers the adapter from the system BluetoothManager and falls back to the default
        // adapter. The first non-null result is cached and reused. Failures while getting the
        // service are swallowed, so the result can still be null.
        if (bluetoothAdapter == null) {
            try {
                BluetoothManager bluetoothManager = (BluetoothManager) Ew002Application.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    public boolean isHeadsetConnected() {
        // Returns whether the profile proxy request was started, not the headset state. It returns
        // false when the adapter is missing or off, when none of the three watched profiles is
        // connected, or when an exception occurs. The actual state arrives later through
        // setHeadsetConnected in the listener below.
        try {
            if (this.getBluetoothAdapter() != null && this.getBluetoothAdapter().isEnabled()) {
                int a2dpState = this.getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
                int headsetState = this.getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
                int healthState = this.getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEALTH);
                int profile = -1;

                // HEADSET is preferred over A2DP, and A2DP over HEALTH; only the first connected
                // profile is queried.
                if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                    profile = BluetoothProfile.HEADSET;
                } else if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
                    profile = BluetoothProfile.A2DP;
                } else if (healthState == BluetoothProfile.STATE_CONNECTED) {
                    profile = BluetoothProfile.HEALTH;
                }

                if (profile != -1) {
                    BluetoothProfile.ServiceListener allProfileListener = new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (proxy == null) {
                                return;
                            }

                            BluetoothDevice device = null;
                            List<BluetoothDevice> devices = proxy.getConnectedDevices();
                            // The device list has already been read, so the proxy is released as
                            // soon as it is no longer needed.
                            getBluetoothAdapter().closeProfileProxy(profile, proxy);
                            boolean connected = false;
                            if (devices == null || devices.size() <= 0) {
                                Ew002Application.getInstance().setHeadsetConnected(false);
                            } else {
                                // Only the first device whose name equals the fixed name is
                                // chosen; devices with a null name are skipped.
                                for (BluetoothDevice d : devices) {
                                    Logger.info("PSIUtil onServiceConnected device name = " + d.getName() + " ,  Address = " + d.getAddress());
                                    if (d.getName() != null && d.getName().equals("FreeBuds Lite")) {
                                        device = d;
                                        connected = true;
                                        break;
                                    }
                                }

                                if (connected) {
                                    Ew002Application.getInstance().setHeadsetConnected(true);
                                    ensureClient();
                                    connect(device);
                                } else {
                                    Ew002Application.getInstance().setHeadsetConnected(false);
                                }
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {

                        }

                    };
                    return this.getBluetoothAdapter().getProfileProxy(Ew002Application.getInstance(), allProfileListener, profile);
                }
            }
        } catch (Exception e) {
            Logger.info("isHeadsetBluetoothConnected Exception");
            e.printStackTrace();
        }

        return false;
    }

    public void sendStatusFrame(boolean btCharging, boolean charging) {
        // Frame layout: a 6-byte header, a 2-byte command id at 6..7, one flag byte each at 8 and
        // 9 (1 or 0), and then the CRC-16 of bytes 0..9.
        byte[] frame = new byte[12];

        byte[] data = new byte[10];
        byte[] header = {(byte) 0xAA, 0x55, 0x01, 0x00, 0x07, 0x21};
        System.arraycopy(header, 0, data, 0, 6);

        byte[] cmdId = {0x03, 0x02};
        System.arraycopy(cmdId, 0, data, 6, 2);
        byte[] cmdData = {(byte) (btCharging ? 1 : 0), (byte) (charging ? 1 : 0)};
        System.arraycopy(cmdData, 0, data, 8, 2);

        // With btCharging true and charging false, bytes 8..9 hold 01 00 when the CRC is taken.
        int crc = ByteUtils.crc16(data, data.length);

        System.arraycopy(data, 0, frame, 0, data.length);
        // The CRC is stored high byte first, so 0x1234 becomes 12 34 at bytes 10..11.
        frame[10] = (byte) (crc >> 8);
        frame[11] = (byte) (crc & 255);

        // The send result is ignored, and with no client the frame is simply not sent.
        this.sendSppData(frame);

    }

    public void sendExtendedStatusFrame(boolean btCharging, boolean charging) {
        // Uses the same scheme with a 12-byte body: the header, then two 3-byte groups at 6..8 and
        // 9..11 whose last byte is the flag, then the CRC high byte first at 12..13.
        byte[] frame = new byte[14];

        byte[] data = new byte[12];
        byte[] header = {(byte) 0xAA, 0x55, 0x01, 0x00, 0x09, 0x22};
        System.arraycopy(header, 0, data, 0, 6);

        if (btCharging) {
            byte[] cmdId = {0x01, 0x01, 0x01};
            System.arraycopy(cmdId, 0, data, 6, 3);
        } else {
            byte[] cmdId = {0x01, 0x01, 0x00};
            System.arraycopy(cmdId, 0, data, 6, 3);
        }

        if (charging) {
            byte[] cmdData = {0x02, 0x01, 0x01};
            System.arraycopy(cmdData, 0, data, 9, 3);
        } else {
            byte[] cmdData = {0x02, 0x01, 0x00};
            System.arraycopy(cmdData, 0, data, 9, 3);
        }

        int crc = ByteUtils.crc16(data, data.length);
        System.arraycopy(data, 0, frame, 0, data.length);
        frame[12] = (byte) (crc >> 8);
        frame[13] = (byte) (crc & 255);
        this.sendSppData(frame);
    }

    public boolean sendSppData(byte[] data) {
        // Returns false when no client exists or when write reports failure. The listener sees
        // onDataSent only for frames that were written.
        if (sppClient != null && sppClient.write(data)) {
            if (listener != null) {
                listener.onDataSent(data);
            }
            Logger.info("DeviceManagementUtil sendSppData data = " + HexUtils.toHex(data));
            return true;
        } else {
            return false;
        }
    }


    public void setListener(ConnectionListener listener) {
        // Only one listener is held. A new call replaces the old one, and null stops all
        // notifications.
        this.listener = listener;
    }


    public interface ConnectionListener {

        void onConnectionStateChanged(boolean connected);

        void onDataSent(byte[] data);

        void onDataReceived(byte[] data);

    }

}
