/*
 * Connects DeviceConnectionManager to an Earbuds peer registered for one address and checks which
 * state changes and reply frames reach its ConnectionListener. The first half shows that a reply
 * arriving before any listener is set is dropped without closing the link. The second shows that
 * with the listener set first it hears the connect, the headset's reply to the frame sent on
 * connect, and then the reply to an extended status frame, in that order.
 */
package app.bluetooth.util;

import android.bluetooth.BluetoothAdapter;

import standin.Earbuds;
import standin.SppLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionManagerTest {

    @Test
    public void statusFramesReachTheHeadsetAndRepliesTheListener() throws Exception {
        Earbuds earbuds = new Earbuds();
        earbuds.address = "00:11:22:33:44:55";
        earbuds.battery = 80;
        SppLink.register(earbuds.address, earbuds);
        final List<Object> heard = new CopyOnWriteArrayList<>();
        DeviceConnectionManager.ConnectionListener listener = new DeviceConnectionManager.ConnectionListener() {
            public void onConnectionStateChanged(boolean connected) {
                heard.add(connected);
            }

            public void onDataSent(byte[] data) {
            }

            public void onDataReceived(byte[] data) {
                heard.add(HexUtils.toHex(data));
            }
        };
        // A reply that comes before any listener is set is dropped, and the link stays up.
        DeviceConnectionManager quiet = new DeviceConnectionManager();
        quiet.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(earbuds.address));
        // Waits until the headset has received the frame the manager sends on connect.
        for (long end = System.currentTimeMillis() + 5000; earbuds.frames.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Gives the headset's reply time to arrive while no listener is set.
        Thread.sleep(200);
        quiet.setListener(listener);
        quiet.sendExtendedStatusFrame(true, false);
        await(heard, 1);
        // Only the status reply is heard; neither the earlier connect nor the earlier reply is
        // replayed to the new listener.
        assertEquals(Arrays.asList((Object) "aa5502000a22010101020100040150"), heard);
        quiet.disconnect();
        // Clears the list so the second manager's events start at index 0.
        heard.clear();

        DeviceConnectionManager manager = new DeviceConnectionManager();
        manager.setListener(listener);
        manager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(earbuds.address));
        // Two entries expected: the connect event and the reply to the frame sent on connect.
        await(heard, 2);
        manager.sendExtendedStatusFrame(true, false);
        await(heard, 3);
        assertEquals(Arrays.asList(true, "aa550200082103020101040150", "aa5502000a22010101020100040150"), heard);
        // Every frame the headset received was accepted as valid.
        assertEquals(0, earbuds.badFrames);
        manager.disconnect();
        // Checked right after disconnect returns, so the disconnect event must reach the listener
        // before disconnect returns.
        assertEquals(false, heard.get(3));
    }

    /**
     * Polls every 10 ms until the list has size entries or 5 seconds pass, then returns either
     * way.
     */
    private static void await(List<Object> list, int size) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; list.size() < size && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }
}
