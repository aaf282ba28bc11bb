package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the radio link behind a Bluetooth device's RFCOMM (SPP) socket. A shadow of
 * BluetoothDevice (register it in robolectric.properties: shadows=standin.SppLink): each socket
 * the app creates with createInsecureRfcommSocketToServiceRecord is linked to the peer registered
 * for the device's address, whose serve runs on its own thread. Without a peer the create fails
 * with an IOException, as with no device in range. The link carries bytes both ways, each write
 * arriving as one read. The app closing its socket ends the peer's input (-1); serve returning
 * ends the link, and the app's reads and writes then fail.
 */
@Implements(BluetoothDevice.class)
public class SppLink extends ShadowBluetoothDevice {

    /** The far end of a link. */
    public interface Peer {
        void serve(InputStream fromApp, OutputStream toApp) throws IOException;
    }

    private static final Map<String, Peer> PEERS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    public static void register(String address, Peer peer) {
        PEERS.put(address.toUpperCase(), peer);
    }

    @Resetter
    public static void reset() {
        PEERS.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        final Peer peer = PEERS.get(device.getAddress().toUpperCase());
        if (peer == null) {
            throw new IOException("no device at " + device.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // Up from the start, so a closed socket reads as not connected.
        socket.connect();
        final Pipe fromApp = new Pipe(socket, false);
        final Pipe toApp = new Pipe(socket, true);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        shadow.setOutputStream(fromApp.writer);
        // Robolectric's pipes fail once the thread that last wrote has ended.
        ReflectionHelpers.setField(shadow, "inputStream", toApp);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    peer.serve(fromApp, toApp.writer);
                } catch (IOException e) {
                    // the peer dropped the link
                } finally {
                    fromApp.ended = true;
                    toApp.ended = true;
                }
            }
        }, "spp-peer " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /**
     * One direction of a link.
     */
    private static class Pipe extends InputStream {
        private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private final BluetoothSocket socket;
        private final boolean toApp;
        private byte[] chunk;
        private int pos;
        volatile boolean ended;

        final PipedOutputStream writer = new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (ended || !socket.isConnected()) {
                    throw new IOException("link closed");
                }
                chunks.add(Arrays.copyOfRange(b, off, off + len));
            }
        };

        Pipe(BluetoothSocket socket, boolean toApp) {
            this.socket = socket;
            this.toApp = toApp;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (chunk == null || pos == chunk.length) {
                boolean over = ended || !socket.isConnected();
                try {
                    chunk = chunks.poll(20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                pos = 0;
                if (chunk == null && over) {
                    if (toApp) {
                        throw new IOException("link closed");
                    }
                    return -1;
                }
            }
            int n = Math.min(len, chunk.length - pos);
            System.arraycopy(chunk, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
