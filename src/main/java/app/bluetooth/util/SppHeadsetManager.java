/*
 * Finds a connected headset through a Bluetooth profile proxy, opens a BluetoothClient link to it,
 * and exchanges framed commands over that link. The constructor starts the asynchronous check.
 * onServiceConnected matches a device by name and calls getSnAndSubmit, which calls connect. When
 * the link comes up, sppCallback sends either DEVICE_INFO_REQUEST or the command built by
 * sendInitCommand. onDataReceived parses command 0x07 replies into a serial number and device name
 * for submitSerialNumber, and parses 0x20 replies into voice-assistant state, then ends the link.
 * The methods share device, sppConnection, connecting, retryCount and shouldSubmitSn, so
 * getSnAndSubmit must reset them before each new attempt.
 */
package app.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.bluetooth.BluetoothClient;
import bt.callback.StateListener;

import b.c.a.a2.a_2;
import b.c.a.a2.b_2;

import com.app.ew002.application.Ew002Application;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙连接
 */
public class SppHeadsetManager {
    /**
     * Headset last passed to connect or getSnAndSubmit; used for retry requests and as the address
     * key when a serial number is saved.
     */
    private BluetoothDevice device;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until initSppConnection or connect runs; disconnect sets it back to null, so the next
     * connect builds a new client and registers sppCallback again.
     */
    private BluetoothClient sppConnection;
    private String deviceName;
    /**
     * Addresses whose serial number was submitted while this instance lives, kept in memory only;
     * getSnAndSubmit skips the info request for them.
     */
    private Set<String> submittedDevices = new HashSet<>();
    /**
     * 0 after construction, reset or getSnAndSubmit; only a left-ear entry in a 0x20 reply sets
     * it, to 0x01 or -1.
     */
    private int connectedSide = 0;

    /**
     * onDisconnectCancelled fires when a link comes up, onStateUpdated after a 0x20 reply is
     * parsed, and onConnectRequested asks the owner to reconnect to the device after the given
     * delay, which this class always passes as 4000.
     */
    public interface HeadsetListener {
        void onDisconnectCancelled();

        void onStateUpdated();

        void onConnectRequested(BluetoothDevice device, int delay);
    }

    private HeadsetListener listener;
    private boolean connected = false;
    /**
     * True only between a connect call that reached the client and the next state change, so a
     * drop can be told apart from a failed attempt.
     */
    private boolean connecting = false;
    /**
     * getSnAndSubmit resets it to 0, and a failed attempt asks for a retry only while it is at
     * most 2, so each getSnAndSubmit gets at most three retries.
     */
    private int retryCount = 0;

    /**
     * Its sixth byte, 0x07, is the same command id that the first branch of onDataReceived
     * handles.
     */
    private static final byte[] DEVICE_INFO_REQUEST = {(byte) 0xAA, 0x55, 0x01, 0x00, 0x07, 0x07, 0x00, 0x02, 0x09, 0x0C, (byte) 0xFF, (byte) 0xF9};
    /**
     * Holds the last value parsed from a 0x09 entry and is never cleared, so a reply without that
     * entry submits the earlier value.
     */
    private String serialNumber;
    private final StateListener sppCallback = new StateListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            Logger.info("PSIUtil onConnectionStateChanged connected = " + connected);
            // If a serial number is wanted and the info request is written, the 0x20 command waits
            // until the 0x07 reply arrives; otherwise the 0x20 command is sent at once.
            if (connected) {
                if (!shouldSubmitSn || !sendSppData(DEVICE_INFO_REQUEST)) {
                    sendInitCommand(true, true);
                }
                SppHeadsetManager.this.connected = true;
                if (listener != null) {
                    listener.onDisconnectCancelled();
                }
            } else {
                // Only a drop during a pending attempt counts as a failure. disconnect drops the
                // client, so the requested retry builds a fresh one, while a drop of an
                // established link asks for no retry.
                if (connecting) {
                    disconnect();
                    if (listener != null && retryCount <= 2) {
                        retryCount++;
                        listener.onConnectRequested(device, 4000);
                    }
                }
            }
            // Cleared on every state change, so each connect call can trigger at most one retry
            // request.
            connecting = false;
        }

        @Override
        public void onDataReceived(byte[] data) {
            Logger.info("PSIUtil onReceive data = " + HexUtils.toHex(data));
            List<byte[]> byteVector = new ArrayList<>();
            // the command id is read from byte 5
            if (null == data || data.length < 6) {
                return;
            }
            int commandId = data[5] & 0xFF;
            Logger.info("receive commandId = " + commandId);
            // Entries follow the command id as tag, length and value, with len counting both
            // header bytes; for example tag 0x09, length 0x03 and then 'A','B','C' give len 5,
            // serialNumber "ABC" and the next index 11.
            int index = 5 + 1;
            if (commandId == 0x07) {
                // Each pass needs both a tag and a length byte; an entry that runs past the end of
                // data stops the loop, and entries already read are kept.
                while (index + 1 < data.length) {
                    int len = (data[index + 1] & 0xFF) + 2;
                    byte[] temp = new byte[len];
                    if (data.length < index + len) {
                        break;
                    }
                    System.arraycopy(data, index, temp, 0, len);
                    byteVector.add(temp);
                    Logger.info("PSIUtil onReceive data  info = " + HexUtils.toHex(temp));
                    index += ((data[index + 1] & 0xFF) + 2);


                    // A 0x09 value is read as a UTF-8 serial number and a 0x0C value as the device
                    // name; other tags are only logged.
                    if (temp[0] == 0x09) {
                        len = temp.length - 2;
                        byte[] snByte = new byte[len];
                        System.arraycopy(temp, 2, snByte, 0, len);
                        try {
                            serialNumber = new String(snByte, "UTF-8");
                            Logger.info("PSIUtil onReceive sn = " + serialNumber);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else if (temp[0] == 0x0C) {
                        len = temp.length - 2;
                        byte[] nameByte = new byte[len];
                        System.arraycopy(temp, 2, nameByte, 0, len);
                        try {
                            deviceName = new String(nameByte, "UTF-8");
                            Logger.info("PSIUtil onReceive deviceName = " + deviceName);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Either sends the 0x20 command or ends the link; submitSerialNumber runs in both
                // cases and applies its own checks.
                if (deviceName != null && deviceName.equals("")) {
                    sendInitCommand(true, true);
                } else {
                    disconnect();
                }
                submitSerialNumber(serialNumber);

            } else if (commandId == 0x20) {
                // Same tag, length and value layout as above; entries shorter than three bytes are
                // skipped because the state byte is temp[2].
                while (index + 1 < data.length) {
                    int len = (data[index + 1] & 0xFF) + 2;
                    byte[] temp = new byte[len];
                    if (data.length < index + len) {
                        break;
                    }
                    System.arraycopy(data, index, temp, 0, len);

                    Logger.info("PSIUtil onReceive data  info = " + HexUtils.toHex(data));
                    index += ((data[index + 1] & 0xFF) + 2);

                    if (temp.length < 3) {
                        continue;
                    }

                    String info = "";
                    // For the left ear, state 0 sets the left voice-assistant flag and
                    // connectedSide to 0x01; any other state clears the flag and sets
                    // connectedSide to -1.
                    if (temp[0] == 0x01) { //left
                        int assistantState = temp[2] & 0xFF;
                        if (assistantState == 0x00) {
                            connectedSide = 0x01;
                            info = "左耳语音助手";
                            Ew002Application.getInstance().setLeftVoiceAssistant(true);
                        } else if (assistantState == 0x01) {
                            info = "";
                            Ew002Application.getInstance().setLeftVoiceAssistant(false);
                            connectedSide = -1;
                        } else {
                            info = "";
                            Ew002Application.getInstance().setLeftVoiceAssistant(false);
                            connectedSide = -1;
                        }
                    } else if (temp[0] == 0x02) {    //right
                        int assistantState = temp[2] & 0xFF;
                        if (assistantState == 0x00) {
                            info = "右耳语音助手";
                        } else if (assistantState == 0x01) {
                            info = "";
                        } else {
                            info = "";
                        }
                    } else {
                        continue;
                    }

                    Logger.info(info);

                }
                // The listener is notified once per reply after all entries are read, and then the
                // link is closed.
                if (listener != null) {
                    listener.onStateUpdated();
                }

                disconnect();
            }
        }
    };

    private boolean shouldSubmitSn = true;
    /**
     * Read once when the manager is built; getSnAndSubmit reads it again before each attempt.
     */
    private boolean submitSnAgreed = TrackerPrefs.isSubmitSnAgreed(Ew002Application.getInstance());

    /**
     * Returns without storing anything unless consent is on, deviceName passes the check below and
     * sn is non-null. It then saves sn under the device address, records the address so later
     * calls skip the info request, stores the survey serial and passes the ordered map
     * (device_model, then device_sn) to a_2.b.
     */
    private void submitSerialNumber(String sn) {
        if (!submitSnAgreed) {
            return;
        }
        LinkedHashMap<String, String> customMetrics = new LinkedHashMap<>();
        if (deviceName != null && deviceName.equals("")) {
            customMetrics.put("device_model", deviceName);
            Logger.info("device_model = " + deviceName);
        } else {
            return;
        }

        if (sn != null) {
            customMetrics.put("device_sn", sn);
            Logger.info("device_sn = " + sn);
        } else {
            return;
        }

        // With no device, nothing is saved by address, but the survey serial and the metrics call
        // still go ahead.
        if (device != null) {
            TrackerPrefs.saveSnForAddress(Ew002Application.getInstance(), device.getAddress(), sn);
            submittedDevices.add(device.getAddress());
        }
        TrackerPrefs.setSurveySn(Ew002Application.getInstance(), sn);

        a_2.b(0, "", customMetrics);
    }


    /**
     * Returns true only when a client exists and its write returns true; the link callback uses
     * false to fall back to the 0x20 command, and sendInitCommand uses it to disconnect.
     */
    private boolean sendSppData(byte[] data) {
        if (sppConnection != null && sppConnection.write(data)) {
            Logger.info("PSIUtil sendSppData data = " + HexUtils.toHex(data));
            return true;
        } else {
            return false;
        }
    }

    private void initSppConnection() {
        if (sppConnection == null) {
            sppConnection = new BluetoothClient();
            sppConnection.addListener(sppCallback);
        }
    }

    /**
     * Runs only from the constructor, so consent given later takes effect here only in a new
     * instance.
     */
    private void initMetrics() {
        if (!submitSnAgreed) {
            return;
        }
        b_2 builder = new b_2(Ew002Application.getInstance());
        builder.c(false).d(true).b(0, "https://metrics1.data.hicloud.com:6447");
        builder.a();
    }

    /**
     * Creating the manager starts the asynchronous headset check, which can lead on its own to a
     * connection and submission.
     */
    public SppHeadsetManager() {
        initMetrics();
        isHeadsetBluetoothConnected();
    }

    public void reset() {
        connected = false;
        connectedSide = 0x00;
    }

    /**
     * Builds a 12-byte frame: a 6-byte header whose last byte is command id 0x20, the length
     * 0x0002, a 2-byte payload, and then a 2-byte checksum.
     */
    public void sendInitCommand(boolean force, boolean sync) {
        int len = 12;
        byte[] byteData = new byte[len];
        byte[] cmdAll = new byte[len - 2];
        byte[] header = {(byte) 0xAA, 0x55, 0x01, 0x00, 0x07, 0x20};
        byte[] payloadLength = {0x00, 0x02};
        byte[] payload = {0x01, 0x02};
        System.arraycopy(header, 0, cmdAll, 0, 6);
        System.arraycopy(payloadLength, 0, cmdAll, 6, 2);
        System.arraycopy(payload, 0, cmdAll, 8, 2);

        // The checksum covers the first 10 bytes and is written high byte first into positions 10
        // and 11, since frameLength is 10 + 2 = 12.
        int checksum = ByteUtils.xorChecksum(cmdAll, cmdAll.length);

        int frameLength = cmdAll.length + 2;
        System.arraycopy(cmdAll, 0, byteData, 0, cmdAll.length);
        byteData[frameLength - 2] = (byte) (checksum >> 8);
        byteData[frameLength - 1] = (byte) (checksum & 0xFF);
        boolean result = sendSppData(byteData);
        if (!result) {
            disconnect();
        }
    }

    public void setListener(HeadsetListener listener) {
        this.listener = listener;
    }

    /**
     * Clears both flags first; connecting becomes true only when a client and a device exist, so a
     * null device leaves nothing for the callback to retry.
     */
    public void connect(BluetoothDevice device) {
        if (sppConnection == null) {
            initSppConnection();
        }
        connected = false;
        connecting = false;
        if (sppConnection != null && device != null) {
            Logger.info("PSIUtil connect device name = " + device.getName() + " ,  Address = " + device.getAddress());
            this.device = device;
            connecting = true;
            sppConnection.connect(device);
        }
    }

    /**
     * Setting the client to null forces connect to create and register a new one.
     */
    public void disconnect() {
        if (sppConnection != null) {
            sppConnection.disconnect();
            sppConnection = null;
        }
    }

    /**
     * Cached after the first lookup; falls back to the default adapter when the system service
     * gives none or throws.
     */
    public BluetoothAdapter getBluetoothAdapter() {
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

    public int getConnectedSide() {
        return connectedSide;
    }

    /**
     * Resets per-attempt state and decides whether to request the serial number. It skips the
     * request when this address was already submitted, consent is off, or a serial number is
     * stored for the address. The stored case submits that value directly. connect runs in every
     * case that passes the null check.
     */
    public void getSnAndSubmit(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }
        connected = false;
        shouldSubmitSn = true;
        submitSnAgreed = TrackerPrefs.isSubmitSnAgreed(Ew002Application.getInstance());
        Logger.info("getSNAndSubmit submitSNAgreed = " + submitSnAgreed);
        if (submittedDevices.size() > 0) {
            if (submittedDevices.contains(bluetoothDevice.getAddress())) {
                Logger.info("getSNAndSubmit submitDevices contains device");
                shouldSubmitSn = false;
            }
        }
        if (!submitSnAgreed) {
            Logger.info("getSNAndSubmit device == null");
            shouldSubmitSn = false;
        }
        this.device = bluetoothDevice;
        retryCount = 0;
        connectedSide = 0;
        if (shouldSubmitSn) {
            String sn = TrackerPrefs.getSnByAddress(Ew002Application.getInstance(),
                    bluetoothDevice.getAddress());
            if (!ByteUtil.isEmpty(sn)) {
                // Set to an empty string so that the model check in submitSerialNumber passes for
                // the stored serial number.
                deviceName = "";
                submitSerialNumber(sn);
                shouldSubmitSn = false;
            }
        }
        connect(bluetoothDevice);
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Picks one connected profile, with HEADSET first, then A2DP, then HEALTH, and asks for its
     * proxy. The return value only says whether that request was accepted; whether a headset was
     * found is known later, in onServiceConnected.
     */
    public boolean isHeadsetBluetoothConnected() {
        try {
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                int a2dp = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
                int headset = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
                int healthState = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEALTH);

                int profile = -1;
                if (headset == BluetoothProfile.STATE_CONNECTED) {
                    profile = BluetoothProfile.HEADSET;
                } else {
                    if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                        profile = BluetoothProfile.A2DP;
                    } else if (healthState == BluetoothProfile.STATE_CONNECTED) {
                        profile = BluetoothProfile.HEALTH;
                    }
                }
                if (profile != -1) {
                    boolean result = getBluetoothAdapter().getProfileProxy(Ew002Application.getInstance(), new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profileId, BluetoothProfile bluetoothProfile) {
                            if (bluetoothProfile == null) {
                                return;
                            }
                            boolean headsetFound = false;
                            BluetoothDevice headsetDevice = null;
                            List<BluetoothDevice> deviceList = bluetoothProfile.getConnectedDevices();
                            // The proxy is closed as soon as the device list has been read; the
                            // list itself is used afterwards.
                            getBluetoothAdapter().closeProfileProxy(profileId, bluetoothProfile);
                            if (null != deviceList && deviceList.size() > 0) {
                                for (BluetoothDevice device : deviceList) {
                                    Logger.info("PSIUtil onServiceConnected device name = " + device.getName() + " ,  Address = " + device.getAddress());
                                    // Matches a fixed device name exactly, and the first match
                                    // wins; a device with a null name never matches.
                                    if (device.getName() != null) {
                                        if (device.getName().equals("FreeBuds Lite")) {
                                            headsetFound = true;
                                            headsetDevice = device;
                                            break;
                                        }
                                    }

                                }
                            }

                            if (headsetFound) {
                                Ew002Application.getInstance().setHeadsetConnected(true);
                                initSppConnection();
                                getSnAndSubmit(headsetDevice);
                            } else {
                                Ew002Application.getInstance().setHeadsetConnected(false);
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profileId) {

                        }
                    }, profile);
                    return result;
                }
            }
        } catch (Exception e) {
            // Any exception during the check is logged and the method returns false.
            Logger.info("isHeadsetBluetoothConnected Exception");
            e.printStackTrace();
        }
        return false;
    }
}
