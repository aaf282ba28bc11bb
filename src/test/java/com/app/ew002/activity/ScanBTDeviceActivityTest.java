/*
 * Tests the device scan screen that precedes an upgrade: the location permission rationale and
 * refusal paths, the BLE scan of both earbuds, and the dialogs chosen from battery, signal and
 * version. Earbuds supplies the adverts, and its fields are the inputs each test varies.
 * Permission results are fed back by hand through answer(), and timed steps are advanced by idling
 * the main looper. The last test checks the comparator that orders scan results by signal
 * strength.
 */
package com.app.ew002.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import app.bluetooth.model.ScanResultParser;
import app.bluetooth.util.ByValueDescComparator;
import com.app.ew002.views.DeviceResetDialog;
import com.app.ew002.views.EnterOtaDialog;
import com.app.ew002.views.LocationPermissionDialog;
import com.app.ew002.views.ScanProgressDialog;
import com.huawei.cmh1c.R;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;
import standin.Earbuds;

@RunWith(RobolectricTestRunner.class)
public class ScanBTDeviceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Earbuds earbuds = new Earbuds();

    @Before
    public void setUp() {
        // The defaults sit inside the limits the tests probe: battery 80 (30 passes, 29 is
        // refused) and RSSI -50 (-60 passes, -61 is weak).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        earbuds.leftMac = "20:11:22:33:44:55";
        earbuds.rightMac = "20:11:22:33:44:66";
        earbuds.battery = 80;
        earbuds.rssi = -50;
        earbuds.version = 130;
        earbuds.pairId = 7;
    }

    /**
     * Starts the screen for a BLE upgrade and takes it through setup().
     */
    private ScanBTDeviceActivity start() {
        Intent intent = new Intent(app, ScanBTDeviceActivity.class).putExtra("is_ble_ota", true);
        return Robolectric.buildActivity(ScanBTDeviceActivity.class, intent).setup().get();
    }

    /**
     * idle(0) runs the pending start-up work, then both earbuds advertise. Seven seconds of looper
     * time let the scan's timed steps finish.
     */
    private ScanBTDeviceActivity scan(ScanBTDeviceActivity activity) {
        idle(0);
        earbuds.advertise();
        idle(7);
        return activity;
    }

    /**
     * Grants coarse location before launch, so the scan runs without the rationale step.
     */
    private ScanBTDeviceActivity granted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return scan(start());
    }

    /**
     * Taps the rationale button and checks that coarse location is the first permission requested.
     * Robolectric only records the request, so the given result is passed to the activity
     * directly.
     */
    private void answer(ScanBTDeviceActivity activity, int result) {
        activity.findViewById(R.id.got_it_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /**
     * Message text of one of the app's dialogs.
     */
    private String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void rationaleThenScanPairsAndOffersUpgrade() {
        ScanBTDeviceActivity activity = start();
        View reason = activity.findViewById(R.id.permission_reason_layout);
        assertEquals(View.VISIBLE, reason.getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(View.GONE, reason.getVisibility());
        scan(activity);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ScanProgressDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Dialog enter = ShadowDialog.getLatestDialog();
        assertTrue(enter instanceof EnterOtaDialog);
        View confirm = enter.findViewById(R.id.confirm_btn);
        // The enter-OTA confirm button stays disabled until the checkbox is ticked.
        assertFalse(confirm.isEnabled());
        enter.findViewById(R.id.checkBox).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OtaUpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(earbuds.leftMac, ((ScanResultParser) next.getSerializableExtra("device_left_info")).getMac());
        assertEquals(earbuds.rightMac, ((ScanResultParser) next.getSerializableExtra("device_right_info")).getMac());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionEndsTheScreen() {
        ScanBTDeviceActivity activity = start();
        answer(activity, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LocationPermissionDialog);
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertTrue(activity.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        activity = start();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.location_permissions_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batterySignalAndVersionAtTheirLimitsShowLatestVersion() {
        earbuds.battery = 30;
        earbuds.rssi = -60;
        earbuds.version = 135;
        ScanBTDeviceActivity activity = granted();
        TextView latest = activity.findViewById(R.id.latest_version);
        assertEquals(View.VISIBLE, latest.getVisibility());
        assertEquals(app.getString(R.string.update_status_no, "1.0.0.135"), latest.getText().toString());
    }

    @Test
    public void lowBatteryOffersOnlyCancel() {
        earbuds.battery = 29;
        ScanBTDeviceActivity activity = granted();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.headset_battery_low), text(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_btn).getVisibility());
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weakSignalOffersRescan() {
        earbuds.rssi = -61;
        granted();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.headset_rssi_low), text(dialog));
        dialog.findViewById(R.id.confirm_btn).performClick();
        // The signal is unchanged, so after the rescan a new dialog with the same message appears.
        idle(7);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.headset_rssi_low), text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void thirdUnpairedScanShowsResetDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanBTDeviceActivity activity = start();
        Button button = activity.findViewById(R.id.start_scan_btn);
        for (int miss = 1; miss <= 3; miss++) {
            idle(21);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(app.getString(R.string.rescan_device), button.getText().toString());
            assertEquals(miss == 3, ShadowDialog.getLatestDialog() instanceof DeviceResetDialog);
            button.performClick();
        }
    }

    @Test
    public void resultsSortStrongestFirstAndEqualSignalsAsEqual() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult strong = new ScanResult(adapter.getRemoteDevice(earbuds.leftMac), null, -50, 0);
        ScanResult same = new ScanResult(adapter.getRemoteDevice(earbuds.rightMac), null, -50, 0);
        ScanResult weak = new ScanResult(adapter.getRemoteDevice("20:11:22:33:44:77"), null, -70, 0);
        ByValueDescComparator comparator = new ByValueDescComparator();
        assertEquals(0, comparator.compare(strong, same));
        assertTrue(comparator.compare(strong, weak) < 0 && comparator.compare(weak, strong) > 0);
    }
}
