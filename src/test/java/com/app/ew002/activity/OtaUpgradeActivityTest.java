package com.app.ew002.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.bluetooth.model.ScanResultParser;
import app.bluetooth.util.BleUuids;
import com.app.ew002.services.LOtaService;
import com.app.ew002.services.ROtaService;
import com.app.ew002.views.DeviceResetDialog;
import com.app.ew002.views.UpgradeErrorDialog;
import com.huawei.cmh1c.R;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import standin.Earbuds;
import standin.OtaEarbud;

@RunWith(RobolectricTestRunner.class)
public class OtaUpgradeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Earbuds earbuds = new Earbuds();
    /**
     * Parsed adverts in arrival order. advertise() sends the left earbud's advert before the
     * right's, so index 0 is left and 1 is right, as start() assumes.
     */
    private final List<ScanResultParser> adverts = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        earbuds.leftMac = "20:11:22:33:44:55";
        earbuds.rightMac = "20:11:22:33:44:66";
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult result) {
                ScanResultParser parser = new ScanResultParser();
                parser.parseScanResult(result);
                adverts.add(parser);
            }
        };
        // The scan must be running when advertise() is called, because it delivers only to
        // callbacks registered at that moment. idle() drains the main looper before the scan is
        // stopped.
        BluetoothLeScannerCompat.getScanner().startScan(callback);
        earbuds.advertise();
        idle();
        BluetoothLeScannerCompat.getScanner().stopScan(callback);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the upgrade screen with the left and right adverts and takes it through
     * Robolectric's setup() lifecycle.
     */
    private OtaUpgradeActivity start() {
        Intent intent = new Intent(app, OtaUpgradeActivity.class)
                .putExtra("device_left_info", adverts.get(0)).putExtra("device_right_info", adverts.get(1));
        return Robolectric.buildActivity(OtaUpgradeActivity.class, intent).setup().get();
    }

    @Test
    public void placeholderFirmwareIsRefusedWithExitOrRetry() {
        OtaUpgradeActivity activity = start();
        idle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeErrorDialog);
        assertEquals(app.getString(R.string.bin_file_damaged), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.cancel_btn).performClick();
        Intent retry = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanBTDeviceActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("is_ota_retry", false));
        assertTrue(activity.isFinishing());
        ScanBTDeviceActivity scan = Robolectric.buildActivity(ScanBTDeviceActivity.class, retry).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceResetDialog);
        assertEquals(app.getString(R.string.rescan_device), ((TextView) scan.findViewById(R.id.start_scan_btn)).getText().toString());

        // A second launch checks the other button of the same error dialog.
        activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressBroadcastsMoveTheBarForwardOnly() {
        OtaUpgradeActivity activity = start();
        ProgressBar bar = activity.findViewById(R.id.totle_progress);
        TextView text = activity.findViewById(R.id.totle_progress_text);
        // Each row is side (0 left, 1 right), progress sent, and expected bar value. The last two
        // rows send lower left progress than the 100 already sent, and the bar stays at 60.
        int[][] steps = {{1, 40, 15}, {0, 100, 56}, {1, 50, 60}, {0, 10, 60}, {0, 0, 60}};
        for (int[] step : steps) {
            Intent intent = new Intent("com.onemore.app.smartheadset.android.ota." + (step[0] == 0 ? "left" : "right") + ".pro");
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent.putExtra("progress", step[1]));
            assertEquals(step[2], bar.getProgress());
        }
        assertEquals("60%", text.getText().toString());
    }

    /**
     * Begins behind the firmware check, which the placeholder images fail: the error dialog is
     * put away and the scan started with message 5, as the check would when it passes.
     */
    @Test
    public void behindTheCheckBothEarbudsAreFoundUpgradedAndTheSuccessScreenFollows() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        OtaUpgradeActivity activity = start();
        ShadowDialog.getLatestDialog().dismiss();
        // Besides dismissing the dialog, the two fields the activity keeps about it are cleared.
        // Its state then matches a check that passed before message 5 is sent.
        ReflectionHelpers.setField(activity, "dialogShowing", false);
        ReflectionHelpers.setField(activity, "resultDialogVisible", false);
        activity.handler.sendEmptyMessage(5);
        idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        OtaEarbud left = new OtaEarbud(BleUuids.MAGIC_CODE);
        OtaEarbud right = new OtaEarbud(BleUuids.MAGIC_CODE);
        earbuds.enterOta(left, right);
        // The left earbud first answers under the OTA address of a different MAC. Discovery must
        // keep running, because that device does not match the advertised pair.
        String leftMac = earbuds.leftMac;
        earbuds.leftMac = "20:11:22:33:44:77";
        earbuds.answerDiscovery(app);
        idle();
        assertTrue(adapter.isDiscovering());
        // With the advertised MAC restored, both OTA addresses match and discovery ends.
        earbuds.leftMac = leftMac;
        earbuds.answerDiscovery(app);
        idle();
        assertFalse(adapter.isDiscovering());

        // After three seconds of looper time, the services the activity asked for are built and
        // started by hand, since the shadow application only records startService calls. The class
        // is chosen from the component name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = service.getComponent().getClassName().endsWith("LOtaService") ? LOtaService.class : ROtaService.class;
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
        // Polls the main looper in 50 ms steps, for up to 20 s of real time, until the activity
        // has set otaStartMillis above zero.
        long deadline = System.currentTimeMillis() + 20000;
        while ((long) ReflectionHelpers.getField(activity, "otaStartMillis") <= 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertArrayEquals(asset("bes/ew002_left.bin"), left.getImage());
        assertArrayEquals(asset("bes/ew002_right.bin"), right.getImage());
        // The success screen waits 30 s of wall-clock time after both ends: the clock is moved on.
        long otaStart = ReflectionHelpers.getField(activity, "otaStartMillis");
        // Moving the start back by 30 000 ms makes the wait look already elapsed. Two more seconds
        // of looper time let the activity show 100% and open the success screen.
        ReflectionHelpers.setField(activity, "otaStartMillis", otaStart - 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.totle_progress_text)).getText().toString());
        assertEquals(UpgradeSuccessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private byte[] asset(String path) throws Exception {
        try (java.io.InputStream input = app.getAssets().open(path)) {
            byte[] data = new byte[input.available()];
            input.read(data);
            return data;
        }
    }
}
