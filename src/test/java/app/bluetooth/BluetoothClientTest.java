/*
 * Drives BluetoothClient against a peer registered for one address that echoes every byte it
 * reads, and checks the exact order of listener events. A connect that succeeds posts "connected
 * true", a written "ping" returns through the echo as onDataReceived, and disconnect posts
 * "connected false". The shared list is copy-on-write because callbacks may arrive on other
 * threads while the test polls it.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import bt.callback.StateListener;
import standin.SppLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {

    @Test
    public void stateTransitionsAndWrites() throws Exception {
        // The peer copies each chunk it reads straight back until read returns 0 or less, so any
        // payload written to the link comes back as received data.
        SppLink.register("00:11:22:33:44:55", new SppLink.Peer() {
            public void serve(InputStream fromApp, OutputStream toApp) throws java.io.IOException {
                byte[] buffer = new byte[64];
                for (int n; (n = fromApp.read(buffer)) > 0; ) {
                    toApp.write(buffer, 0, n);
                }
            }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        final List<String> heard = new CopyOnWriteArrayList<>();
        StateListener listener = new StateListener() {
            public void onConnectionStateChanged(boolean connected) {
                heard.add("connected " + connected);
            }

            public void onDataReceived(byte[] payload) {
                heard.add(new String(payload));
            }
        };
        BluetoothClient client = new BluetoothClient();
        client.addListener(listener);
        // Adding the same listener a second time must still give one entry per event, as the exact
        // list check below shows.
        client.addListener(listener);
        // With no link yet, write returns false instead of throwing.
        assertFalse(client.write(new byte[]{1}));

        assertTrue(client.connect(device));
        // A second connect while the first is pending or up returns false.
        assertFalse(client.connect(device));
        await(heard, 1);
        assertTrue(client.write("ping".getBytes()));
        await(heard, 2);
        assertFalse(client.connect(device));
        client.disconnect();
        // The second disconnect adds nothing, so the list still holds a single "connected false".
        client.disconnect();
        assertEquals(Arrays.asList("connected true", "ping", "connected false"), heard);
        assertFalse(client.write(new byte[]{1}));

        // No peer is registered for this address: connect still returns true, and the failure
        // arrives later as a fourth entry "connected false".
        assertTrue(client.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
        await(heard, 4);
        assertEquals("connected false", heard.get(3));
    }

    /**
     * Polls every 10 ms until the list reaches size entries or 5 seconds pass; on timeout it
     * returns quietly, so the next assertion reports the failure.
     */
    private static void await(List<String> list, int size) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; list.size() < size && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }
}
