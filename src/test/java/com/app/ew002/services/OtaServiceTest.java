package com.app.ew002.services;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.bluetooth.util.BleUuids;
import app.bluetooth.util.TrackerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.OtaEarbud;
import standin.SppLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtaServiceTest {
    /**
     * A copy-on-write list, so end() and lastProgress() can iterate while further intents are
     * being added.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        // Sets TrackerPrefs' static prefs field back to null, so no instance from an earlier test
        // carries over.
        ReflectionHelpers.setStaticField(TrackerPrefs.class, "prefs", null);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Listens for pro, over and failed on both sides, six actions in all.
        for (String side : new String[]{"left", "right"}) {
            for (String action : new String[]{"pro", "over", "failed"}) {
                filter.addAction("com.onemore.app.smartheadset.android.ota." + side + "." + action);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the intent OtaUpgradeActivity builds. */
    private ServiceController<? extends Service> start(Class<? extends Service> service, BluetoothDevice device, boolean ble) {
        Intent intent = new Intent(app, service);
        intent.putExtra("ota_device_addr", device.getAddress());
        intent.putExtra("ota_device_name", device);
        intent.putExtra("is_ble_ota", ble);
        intent.putExtra("MagicCode", BleUuids.MAGIC_CODE);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Waits for the over or failed broadcast and returns it. */
    private Intent end() throws InterruptedException {
        // Waits at most 20 s of real time. Each round idles the looper 20 ms and then sleeps 5 ms,
        // leaving time to threads outside the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent intent : broadcasts) {
                if (!intent.getAction().endsWith(".pro")) {
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        fail("no end of transfer");
        return null;
    }

    /**
     * Progress value of the latest pro broadcast, or -1 when none has arrived.
     */
    private int lastProgress() {
        int progress = -1;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".pro")) {
                progress = intent.getIntExtra("progress", -1);
            }
        }
        return progress;
    }

    /**
     * Reads a bundled asset whole and asserts that a single read filled it.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream input = app.getAssets().open(path)) {
            byte[] data = new byte[input.available()];
            assertEquals(data.length, input.read(data));
            return data;
        }
    }

    private BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Test
    public void sendsTheBundledImagesOverSppAndGatt() throws Exception {
        OtaEarbud left = new OtaEarbud(BleUuids.MAGIC_CODE);
        SppLink.register("02:11:22:33:44:55", left);
        start(LOtaService.class, device("02:11:22:33:44:55"), false);
        assertEquals("com.onemore.app.smartheadset.android.ota.left.over", end().getAction());
        assertArrayEquals(asset("bes/ew002_left.bin"), left.getImage());
        assertTrue(left.isVerified());
        assertEquals(100, lastProgress());

        broadcasts.clear();
        OtaEarbud right = new OtaEarbud(BleUuids.MAGIC_CODE);
        right.serveGatt(device("02:11:22:33:44:66"));
        start(ROtaService.class, device("02:11:22:33:44:66"), true);
        assertEquals("com.onemore.app.smartheadset.android.ota.right.over", end().getAction());
        assertArrayEquals(asset("bes/ew002_right.bin"), right.getImage());
        assertEquals(100, lastProgress());
    }

    @Test
    public void aCutLinkFailsAndTheNextStartResumes() throws Exception {
        OtaEarbud earbud = new OtaEarbud(BleUuids.MAGIC_CODE);
        SppLink.register("02:11:22:33:44:77", earbud);
        earbud.setDropAfter(3);
        ServiceController<? extends Service> first = start(LOtaService.class, device("02:11:22:33:44:77"), false);
        Intent failed = end();
        assertEquals("com.onemore.app.smartheadset.android.ota.left.failed", failed.getAction());
        assertFalse(failed.getBooleanExtra("verificationFailed", true));
        first.destroy();

        broadcasts.clear();
        start(LOtaService.class, device("02:11:22:33:44:77"), false);
        assertTrue(end().getAction().endsWith(".over"));
        // The second run resumes past the start of the image and still leaves the whole image on
        // the earbud.
        assertTrue(earbud.getStartOffset() > 0);
        assertArrayEquals(asset("bes/ew002_left.bin"), earbud.getImage());
    }

    @Test
    public void aCorruptedSegmentIsCaughtAndSentAgain() throws Exception {
        OtaEarbud earbud = new OtaEarbud(BleUuids.MAGIC_CODE);
        earbud.serveGatt(device("02:11:22:33:44:88"));
        earbud.setDamagedSegment(2);
        start(ROtaService.class, device("02:11:22:33:44:88"), true);
        assertTrue(end().getAction().endsWith(".over"));
        // The damaged segment is refused once and sent again, and the final image is still
        // complete.
        assertEquals(1, earbud.getRefusedSegments());
        assertArrayEquals(asset("bes/ew002_right.bin"), earbud.getImage());
    }

    @Test
    public void aDeviceWithoutTheOtaServiceOrNoDeviceFails() throws Exception {
        final BluetoothDevice device = device("02:11:22:33:44:99");
        // The device offers only a service with a random UUID, and the connection is reported from
        // another thread. The left service must fail, as must the right one over SPP to an address
        // with no registered peer.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
            new Thread(() -> shadowOf(gatt).notifyConnection(device.getAddress())).start();
        });
        start(LOtaService.class, device, true);
        assertEquals("com.onemore.app.smartheadset.android.ota.left.failed", end().getAction());

        broadcasts.clear();
        start(ROtaService.class, device("02:11:22:33:44:AA"), false);
        assertEquals("com.onemore.app.smartheadset.android.ota.right.failed", end().getAction());
    }
}
