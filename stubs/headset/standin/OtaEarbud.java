package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.bluetooth.util.BleUuids;
import app.bluetooth.util.ByteUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

/**
 * Stands in for one earbud in OTA mode: a device, not rebuilt. It answers the firmware transfer
 * laid out at the top of OtaService, over SPP (as an SppLink peer) and over GATT (serveGatt,
 * through Robolectric's BluetoothGatt shadow). It checks each segment's CRC-32, and the image's
 * CRC-32 and SHA-256 at the end, itself; it keeps the bytes it received, the offset it holds and
 * its random code from one link to the next, so a start that hands the code back resumes.
 * Settings: the magic code it accepts (constructor); a segment to damage once on arrival, as a
 * radio error would (setDamagedSegment); a number of kept segments after which it drops the link
 * once (setDropAfter).
 */
public class OtaEarbud implements SppLink.Peer {
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final byte[] magicCode;
    private final Random random = new Random();
    private int damagedSegment = -1;
    private volatile int dropAfter = -1;
    private int segmentsArrived;
    private int segmentsRefused;
    private byte[] image = new byte[0];
    private int crc;
    private int offset;
    private int startOffset;
    private byte[] randomCode;
    private boolean verified;

    public OtaEarbud(byte[] magicCode) {
        this.magicCode = magicCode.clone();
    }

    /**
     * The index-th segment frame to arrive from now (0 = the next) is damaged once.
     */
    public synchronized void setDamagedSegment(int index) {
        damagedSegment = segmentsArrived + index;
    }

    /**
     * The link is dropped once, after this many more segments are kept.
     */
    public void setDropAfter(int segments) {
        dropAfter = segments;
    }

    /**
     * The bytes kept so far: the whole image once a transfer is over.
     */
    public synchronized byte[] getImage() {
        return Arrays.copyOf(image, offset);
    }

    public synchronized int getOffset() {
        return offset;
    }

    /**
     * The offset the last start went on from: above 0 when it resumed.
     */
    public synchronized int getStartOffset() {
        return startOffset;
    }

    public synchronized int getRefusedSegments() {
        return segmentsRefused;
    }

    /**
     * True once the last check found the image's CRC-32 and SHA-256 right.
     */
    public synchronized boolean isVerified() {
        return verified;
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        DataInputStream in = new DataInputStream(fromApp);
        int command;
        while ((command = in.read()) >= 0) {
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            byte[] reply = answer(command, ByteBuffer.wrap(payload));
            if (reply == null) {
                continue;
            }
            ByteBuffer frame = ByteBuffer.allocate(3 + reply.length);
            frame.put((byte) (command | 0x80)).putShort((short) reply.length).put(reply);
            toApp.write(frame.array());
            toApp.flush();
            if (command == 0x02 && reply[0] == 0 && dropAfter > 0 && --dropAfter == 0) {
                return;
            }
        }
    }

    private synchronized byte[] answer(int command, ByteBuffer payload) {
        try {
            switch (command) {
                case 0x01:
                    return start(payload);
                case 0x02:
                    return segment(payload);
                case 0x03:
                    return check(payload);
                default:
                    return null;
            }
        } catch (BufferUnderflowException e) {
            return new byte[]{1};
        }
    }

    /**
     * A start with the right magic code goes on from the offset held when it hands back the
     * random code for the same image, and begins anew otherwise.
     */
    private byte[] start(ByteBuffer payload) {
        byte[] magic = new byte[magicCode.length];
        payload.get(magic);
        int size = payload.getInt();
        int imageCrc = payload.getInt();
        byte[] code = new byte[payload.remaining()];
        payload.get(code);
        if (!Arrays.equals(magic, magicCode) || size <= 0) {
            return new byte[]{1};
        }
        if (randomCode == null || !Arrays.equals(code, randomCode) || size != image.length || imageCrc != crc) {
            image = new byte[size];
            crc = imageCrc;
            offset = 0;
            randomCode = new byte[8];
            random.nextBytes(randomCode);
        }
        verified = false;
        startOffset = offset;
        return ByteBuffer.allocate(13).put((byte) 0).put(randomCode).putInt(offset).array();
    }

    /**
     * Kept only when it starts at the offset held, fits the image and matches its CRC-32.
     */
    private byte[] segment(ByteBuffer payload) {
        int at = payload.getInt();
        int segmentCrc = payload.getInt();
        byte[] data = new byte[payload.remaining()];
        payload.get(data);
        if (segmentsArrived++ == damagedSegment && data.length > 0) {
            data[data.length / 2] ^= 0x10;
        }
        boolean ok = randomCode != null && at == offset && offset + data.length <= image.length
                && (int) ByteUtils.crc32(data, 0, data.length) == segmentCrc;
        if (ok) {
            System.arraycopy(data, 0, image, offset, data.length);
            offset += data.length;
        } else {
            segmentsRefused++;
        }
        return ByteBuffer.allocate(5).put((byte) (ok ? 0 : 2)).putInt(offset).array();
    }

    /**
     * After the check the transfer is over either way: a later start begins anew.
     */
    private byte[] check(ByteBuffer payload) {
        byte[] sha = new byte[32];
        payload.get(sha);
        verified = randomCode != null && offset == image.length
                && (int) ByteUtils.crc32(image, 0, image.length) == crc
                && Arrays.equals(ByteUtils.sha256(image), sha);
        randomCode = null;
        return new byte[]{(byte) (verified ? 0 : 3)};
    }

    /**
     * Answers GATT connections to the device: the OTA service is found, writes to its write
     * characteristic reach serve, replies go out as notifications, and dropping the link is
     * reported as a disconnection.
     */
    public void serveGatt(final BluetoothDevice device) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                try {
                    link(device.getAddress(), gatt);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private void link(final String address, final BluetoothGatt gatt) throws IOException {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUuids.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        final BluetoothGattCallback app = shadow.getGattCallback();
        final PipedInputStream fromApp = new PipedInputStream(1 << 16);
        final PipedOutputStream written = new PipedOutputStream(fromApp);
        final OutputStream toApp = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] value = Arrays.copyOfRange(b, off, off + len);
                notify.setValue(value);
                app.onCharacteristicChanged(gatt, notify, value);
            }
        };
        // The app's calls reach this callback first: written bytes go to serve, a disconnection
        // ends it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    try {
                        written.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                try {
                    written.write(characteristic.getValue());
                } catch (IOException e) {
                    status = BluetoothGatt.GATT_FAILURE;
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // The link comes up on the earbud's own thread, as a device's would.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(address);
                try {
                    serve(fromApp, toApp);
                } catch (IOException e) {
                    // the app went away
                }
                if (shadow.isConnected()) {
                    shadow.notifyDisconnection(address);
                }
            }
        }, "gatt-peer " + address);
        thread.setDaemon(true);
        thread.start();
    }
}
