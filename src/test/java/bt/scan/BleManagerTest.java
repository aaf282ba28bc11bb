/*
 * Runs BleManager's discovery against the Robolectric adapter and checks the ScanCallback
 * sequence. The callback hears the start, each device the Earbuds peer answers with and its RSSI,
 * and the stop once the system broadcasts that discovery finished. A stop requested through
 * stopScan is not reported, and discovery is no longer running afterwards.
 */
package bt.scan;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import bt.callback.ScanCallback;
import standin.Earbuds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    @Test
    public void discoveryReportsDevicesAndItsEndButNotAStopAskedFor() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is only started on an enabled adapter.
        shadowOf(adapter).setEnabled(true);
        Earbuds earbuds = new Earbuds();
        earbuds.leftMac = "00:11:22:33:44:01";
        earbuds.rightMac = "00:11:22:33:44:02";
        earbuds.rssi = -55;
        final List<String> heard = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            public void onScanStarted() {
                heard.add("started");
            }

            public void onScanStopped() {
                heard.add("stopped");
            }

            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
                heard.add(device.getAddress() + " " + rssi);
            }
        };
        BleManager manager = new BleManager(app);
        manager.startScan(callback);
        // The two devices are reported with addresses starting 02 rather than the 00 set here, as
        // the expected list below shows.
        earbuds.answerDiscovery(app);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Runs the main looper so the queued finished broadcast is delivered and onScanStopped
        // fires before the next scan.
        shadowOf(Looper.getMainLooper()).idle();
        manager.startScan(callback);
        // Cancels discovery: the callback hears the second "started" but no second "stopped".
        manager.stopScan();
        assertFalse(adapter.isDiscovering());
        assertEquals(Arrays.asList("started", "02:11:22:33:44:01 -55", "02:11:22:33:44:02 -55", "stopped", "started"), heard);
    }
}
