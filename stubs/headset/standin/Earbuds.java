package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.bluetooth.util.ByteUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for one pair of earbuds, as the app meets them through the Bluetooth shadows: the
 * connected headset (connection broadcast, SPP requests), two earbuds advertising over BLE, and
 * the pair in OTA mode found by classic discovery. Its settings are the public fields.
 *
 * SPP frames, both ways:
 *   0-1  AA 55    start of frame
 *   2    dir      01 app to headset, 02 headset to app
 *   3-4  length   bytes after byte 4, big-endian
 *   5    command  07 device info, 20 status, 21 and 22 charging state
 *   6-   TLVs     tag, length, value
 *   last 2        requests only: check over the bytes before it. Device info and status: the
 *                 XOR of those bytes widened to int as the app does (FF or 00, then the XOR);
 *                 charging state: CRC-16/CCITT-FALSE, high byte first. Replies carry no check.
 * Requests and the replies computed from them and the settings:
 *   07, 20  TLV 00 (read) holding the tags asked: 07 asks 09 (serial number) and 0C (model
 *           name), 20 asks 01 (left) and 02 (right). The reply holds each tag asked with its
 *           value; for 01 and 02 one byte, 00 when the voice assistant is on that side, else 01.
 *   21      TLV 03 holding two flags, BT-link charging and charging (01 yes, 00 no).
 *   22      TLV 01 (BT-link charging) and TLV 02 (charging), one byte each.
 *           Both are answered with the request's TLVs and TLV 04, the battery level.
 * A request whose check fails gets no reply and is counted in badFrames; other commands get none.
 *
 * BLE advert (scan record, 23 bytes): 02 01 06, then 13 FF 00 86 85 53 54, type (bit 5 clear for
 * the left earbud, set for the right), battery level (low 7 bits), pair id, version major and
 * minor (version = major * 1000 + minor), 00 00, the MAC reversed.
 */
public class Earbuds implements SppLink.Peer {

    /** Address of the connected headset. */
    public String address;
    /** MACs the left and right earbud advertise. */
    public String leftMac;
    public String rightMac;
    public String serialNumber;
    public String modelName;
    /** Side of the voice assistant: 1 left, 2 right. */
    public int assistantSide;
    public int battery;
    public int rssi;
    public int version;
    public int pairId;

    /** Requests received with a good check, in order, and the number with a bad one. */
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    public volatile int badFrames;

    /**
     * The headset connects: its SPP link is served and the connection broadcast is sent for a
     * device with no name.
     */
    public void connect(Context context) {
        SppLink.register(address, this);
        Intent intent = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        context.sendBroadcast(intent);
    }

    /**
     * Both earbuds advertise: running scans get the adverts now, later scans when they start.
     */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        for (ScanResult result : new ScanResult[]{advert(leftMac, true), advert(rightMac, false)}) {
            shadow.addScanResult(result);
            for (ScanCallback callback : shadow.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private ScanResult advert(String mac, boolean left) {
        byte[] record = {0x02, 0x01, 0x06, 0x13, (byte) 0xFF, 0x00, (byte) 0x86, (byte) 0x85, 0x53, 0x54,
                (byte) (left ? 0x00 : 0x20), (byte) (battery & 0x7F), (byte) pairId,
                (byte) (version / 1000), (byte) (version % 1000), 0x00, 0x00, 0, 0, 0, 0, 0, 0};
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            record[22 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * In OTA mode an earbud comes up at its advertised MAC with bit 1 of the first byte flipped.
     */
    public static String otaAddress(String mac) {
        return String.format("%02X", Integer.parseInt(mac.substring(0, 2), 16) ^ 0x02) + mac.substring(2).toUpperCase();
    }

    /**
     * The earbuds go into OTA mode; the given peers (if any) serve their SPP links.
     */
    public void enterOta(SppLink.Peer left, SppLink.Peer right) {
        if (left != null) {
            SppLink.register(otaAddress(leftMac), left);
        }
        if (right != null) {
            SppLink.register(otaAddress(rightMac), right);
        }
    }

    /**
     * While the adapter is discovering, the earbuds in OTA mode answer it as classic devices.
     */
    public void answerDiscovery(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            return;
        }
        String[] names = {"HWL-OTA-SPP", "HWR-OTA-SPP"};
        String[] macs = {leftMac, rightMac};
        for (int i = 0; i < 2; i++) {
            BluetoothDevice device = adapter.getRemoteDevice(otaAddress(macs[i]));
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(names[i]);
            shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        DataInputStream in = new DataInputStream(fromApp);
        byte[] head = new byte[5];
        while (true) {
            try {
                in.readFully(head);
            } catch (EOFException e) {
                return;
            }
            int length = (head[3] & 0xFF) << 8 | head[4] & 0xFF;
            if ((head[0] & 0xFF) != 0xAA || head[1] != 0x55 || head[2] != 0x01 || length < 3) {
                // Not a request: the headset drops the link.
                badFrames++;
                return;
            }
            byte[] frame = new byte[5 + length];
            System.arraycopy(head, 0, frame, 0, 5);
            in.readFully(frame, 5, length);
            int n = frame.length - 2;
            int command = frame[5] & 0xFF;
            int check = command == 0x07 || command == 0x20
                    ? ByteUtils.xorChecksum(frame, n) : ByteUtils.crc16(frame, n);
            if (frame[n] != (byte) (check >> 8) || frame[n + 1] != (byte) check) {
                badFrames++;
                continue;
            }
            frames.add(frame);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (command == 0x07 || command == 0x20) {
                for (int i = 8; frame[6] == 0x00 && i < 8 + (frame[7] & 0xFF) && i < n; i++) {
                    byte[] value = answer(frame[i]);
                    if (value != null) {
                        body.write(frame[i]);
                        body.write(value.length);
                        body.write(value);
                    }
                }
            } else if (command == 0x21 || command == 0x22) {
                body.write(frame, 6, n - 6);
                body.write(new byte[]{0x04, 0x01, (byte) battery});
            } else {
                continue;
            }
            byte[] reply = new byte[6 + body.size()];
            reply[0] = (byte) 0xAA;
            reply[1] = 0x55;
            reply[2] = 0x02;
            reply[3] = (byte) ((body.size() + 1) >> 8);
            reply[4] = (byte) (body.size() + 1);
            reply[5] = (byte) command;
            System.arraycopy(body.toByteArray(), 0, reply, 6, body.size());
            toApp.write(reply);
        }
    }

    private byte[] answer(byte tag) {
        switch (tag) {
            case 0x09:
                return serialNumber.getBytes(StandardCharsets.UTF_8);
            case 0x0C:
                return modelName.getBytes(StandardCharsets.UTF_8);
            case 0x01:
            case 0x02:
                return new byte[]{(byte) (assistantSide == tag ? 0x00 : 0x01)};
            default:
                return null;
        }
    }
}
