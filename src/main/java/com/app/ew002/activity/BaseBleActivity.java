/*
 * Serves as the abstract base for screens that scan for Bluetooth devices. It asks for coarse
 * location permission, offers a dialog on Android M and later when GPS is off, asks the user to
 * turn Bluetooth on, and then runs either a classic scan through BleManager or an LE scan through
 * the compat scanner. Each scan is started and stopped by runnables posted to one shared
 * MessageHandler, guarded by the scanning and scanning_ble flags, and stopped on a 20 s timeout.
 * Results are sorted by device name into OTA and OTA-SPP groups and passed to hook methods that
 * are empty here. The activity also binds BleService, finishes on a local exit broadcast, and
 * after setContentView runs initView, toolbar setup, status bar styling and initData in that
 * order.
 */
package com.app.ew002.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.app.ew002.services.BleService;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.LocationPermissionDialog;
import com.huawei.cmh1c.R;

import app.bluetooth.util.ByteUtil;
import app.bluetooth.util.Logger;
import app.ui.util.StatusBarUtil;
import bt.callback.ScanCallback;
import bt.scan.BleManager;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Base activity for BLE scanning, service binding, and device filtering.
 */
public abstract class BaseBleActivity extends AppCompatActivity {

    /**
     * Request codes for the enable-Bluetooth prompt; onActivityResult uses them to decide whether
     * to resume a classic scan (541) or an LE scan (124).
     */
    private static final int REQUEST_ENABLE_CLASSIC = 541;
    private static final int REQUEST_ENABLE_BLUETOOTH = 124;

    /**
     * Both scan kinds stop on their own after this many milliseconds: 1000 * 20 = 20000 ms, posted
     * as a delayed stop runnable each time a scan begins.
     */
    private final long DEFAULT_SCAN_PERIOD = 1000 * 20;
    /**
     * The one handler for every start, stop and retry runnable, so removeCallbacks on it can
     * cancel any pending scan step; it holds the activity only weakly.
     */
    protected final BaseBleActivity.MessageHandler handler = new BaseBleActivity.MessageHandler(this);
    /**
     * Read by applyStatusBarStyle on M and later, which runs inside setContentView, so a subclass
     * must set it before calling setContentView for it to take effect.
     */
    protected boolean lightStatusBar = false;
    /**
     * Set first in onDestroy; setContentView checks it and skips view and data setup once teardown
     * has begun.
     */
    protected boolean destroyed = false;
    final boolean flagB = false;
    protected LocalBroadcastManager broadcastManager;
    /**
     * True from a classic scan start until its stop; startScanRunnable checks it so a second post
     * does not start an overlapping scan.
     */
    private boolean scanning = false;
    /**
     * Same guard for the LE scan, read and written by startBleScanRunnable, stopBleScanRunnable
     * and stopBleAndRescanRunnable.
     */
    private boolean scanning_ble = false;
    private Toolbar toolbar;
    /**
     * onDestroy unbinds only while this is true, and the connection callbacks below are the only
     * places that change it.
     */
    private boolean serviceBound = false;
    private final boolean flagC = true;
    private final boolean flagT=false;
    private final String filterAddress = "";
    private final int minRssi = -100;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // Marks the binding live before calling onBleServiceReady, which is empty here.
            serviceBound = true;
            onBleServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * LE scan callback; with the 1000 ms report delay set in startBleScanRunnable, results arrive
     * in batches through onBatchScanResults rather than one by one.
     */
    private final no.nordicsemi.android.support.v18.scanner.ScanCallback bleScanCallback = new no.nordicsemi.android.support.v18.scanner.ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.debug("jdoe", "onBatchScanResults -------------------" + results.size());
            // Each result's device goes into devices; only results whose device name is non-null
            // and contains "ota" in any case also go into the two OTA lists, which stay
            // index-aligned. For names "Ota_X", "Headset" and null, devices gets 3 entries and
            // each OTA list gets 1.
            List<BluetoothDevice> devices = new ArrayList<>();
            List<BluetoothDevice> otaDevices = new ArrayList<>();
            List<ScanResult> otaResults = new ArrayList<>();
            for (int i = 0; i < results.size(); i++) {
                devices.add(results.get(i).getDevice());
                if (results.get(i) != null && results.get(i).getDevice() != null && results.get(i).getDevice().getName() != null) {
                    if (isOtaName(results.get(i).getDevice().getName())) {
                        otaDevices.add(results.get(i).getDevice());
                        otaResults.add(results.get(i));
                    }
                }
            }
            // Hooks run in a fixed order: OTA results, OTA devices, all devices, then the raw
            // batch.
            onOtaScanResults(otaResults);
            onOtaDevicesFound(otaDevices);
            onAllDevicesFound(devices);
            onScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logs; scanning_ble stays true until stopBleScanRunnable or
            // stopBleAndRescanRunnable clears it.
            Logger.info("onBleScanFailed ");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.debug("jdoe", "onBleScanResult " + result.getDevice());
        }
    };
    /**
     * Created lazily by getBleManager and released in onDestroy only if it was ever created.
     */
    private BleManager bleManager;
    private BluetoothLeScannerCompat scanner;

    /**
     * Chooses window settings by API level: Lollipop and up clears translucency and lets the
     * window draw the system bar backgrounds, M and up also sets dark status bar icons and a bar
     * color, P and up sets the default cutout mode, and KitKat only sets the translucent status
     * flag.
     */
    private void applyStatusBarStyle() {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (sdk >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                int colorRes;
                if (lightStatusBar) {
                    // Both branches keep the light-status-bar flag; only the lightStatusBar
                    // variant also lays content out behind the status bar and uses the transparent
                    // white color.
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    colorRes = R.color.tranparent_white;
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    colorRes = R.color.emui_color_gray_1;
                }
                StatusBarUtil.setColor(this, ContextCompat.getColor(this, colorRes));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    getWindow().setAttributes(lp);
                }
            }
        } else if (sdk >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
        }
    }

    /**
     * Drops weak signals first: a result at -101 dBm returns false before any address check, while
     * -100 passes on to the address tests.
     */
    boolean matchesFilter(ScanResult result) {
        if (result.getRssi() < -100)
            return false;
        if (ByteUtil.isEmpty(""))
            return true;
        String mashedName = "";
        String fullName = result.getDevice().getAddress();
        if (fullName.contains(""))
            return true;
        fullName = fullName.toUpperCase();
        mashedName = "".toUpperCase();
        return fullName.contains(mashedName) || fullName.replace(":", "").contains(mashedName.replace(":", ""));
    }

    private void onBleServiceReady() {
    }

    private void onScanPrepare() {
    }

    void onScanResults(List<ScanResult> results) {
    }

    void onBleScanStart() {
    }

    void onBleScanStop() {
    }

    /**
     * Lazy single instance shared by the classic start, stop and retry paths and by every
     * Bluetooth-enabled check.
     */
    protected BleManager getBleManager() {
        if (bleManager == null)
            bleManager = new BleManager(this);//实例化 BleManager
        return bleManager;
    }

    /**
     * Classic or unknown-type devices qualify only when their name contains both "ota" and "spp"
     * in any case; LE and dual devices always return false here, and scanRecord is not read.
     */
    private boolean isOtaSppDevice(BluetoothDevice device, byte[] scanRecord) {
        if (device == null)
            return false;
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            return false;
        }
        String name = "";
        if (!ByteUtil.isEmpty(device.getName())) {
            name = device.getName();
            if (isOtaSppName(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts LE, dual or unknown-type devices whose name contains "ota" in any case; classic
     * devices always return false.
     */
    private boolean isOtaDevice(BluetoothDevice device, byte[] scanRecord) {
        if (device == null)
            return false;
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE && device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            return false;
        }
        String name = "";
        if (!ByteUtil.isEmpty(device.getName())) {
            name = device.getName();
            if (isOtaName(name)) {
                return true;
            }
        }
        return false;
    }

    void onOtaScanResults(List<ScanResult> results){}
    private void onOtaDevicesFound(List<BluetoothDevice> devices){

    }
    private void onAllDevicesFound(List<BluetoothDevice> devices){

    }
    private void onOtaDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    /**
     * Case-insensitive substring test: "MyOTA-1" matches, "Headset" does not, and names
     * ByteUtil.isBlank rejects return false.
     */
    private boolean isOtaName(String deviceName) {
        if (ByteUtil.isBlank(deviceName)) {
            return false;
        } else if (deviceName.toLowerCase().contains("ota".toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs both substrings: "OTA_SPP" matches, "OTA_LE" does not.
     */
    private boolean isOtaSppName(String deviceName) {
        if (ByteUtil.isBlank(deviceName)) {
            return false;
        } else if (deviceName.toLowerCase().contains("ota".toLowerCase())
                && deviceName.toLowerCase().contains("spp".toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Classic scan callback from BleManager; onScanStopped does the same work as stopScanRunnable,
     * so a scan that ends by itself still clears the timeout and resets scanning.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanStopped() {
            Logger.info("onScanFinish ");
            // Removing the pending timeout keeps it from stopping a later scan before its full 20
            // s.
            handler.removeCallbacks(stopScanRunnable);
            onScanFinished();
            scanning = false;
        }

        @Override
        public void onScanStarted() {
            Logger.info("onScanStart ");
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Logger.debug("jdoe", "onFound name = " + device.getName() + "  address = " + device.getAddress() + "  type = " + device.getType());
            // The SPP test runs first, so an unknown-type device named "OTA_SPP" goes to
            // onDeviceFound while one named "OTA_X" goes to onOtaDeviceFound; devices matching
            // neither are dropped.
            if (isOtaSppDevice(device, scanRecord)) {
                BaseBleActivity.this.onDeviceFound(device,rssi,scanRecord);
            } else if (isOtaDevice(device, scanRecord)) {
                onOtaDeviceFound(device,rssi,scanRecord);
            }
        }
    };
    void onHandlerMessage(Message msg) {
    }
    /**
     * Created once on first use and reused, so stopScan and startScan always use the same scanner
     * object as the callback registration.
     */
    private BluetoothLeScannerCompat getScanner() {
        if (scanner == null) {
            scanner = BluetoothLeScannerCompat.getScanner();
        }
        return scanner;
    }

    void onScanFinished(){

    }

    /**
     * Below M the scan starts at once. On M and up, when the GPS provider is off, the user is
     * asked first and the scan starts only on confirm, so cancel leaves no scan running; if no
     * LocationManager is returned, the scan starts directly.
     */
    private void checkLocationAndScan(long delay) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startBleScan(delay);
        } else {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // notify user
                ConfirmDialog confirmDialog = new ConfirmDialog(BaseBleActivity.this);
                confirmDialog.configure(getString(R.string.open_gps_start_scann),
                        getString(R.string.confirm), getString(R.string.cancel));
                confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        startBleScan(delay);
                    }

                    @Override
                    public void cancel() {

                    }
                });
                confirmDialog.show();
            } else {
                startBleScan(delay);
            }
        }
    }

    protected void requestLocationPermission(boolean isBleScan) {
        askLocationPermission(isBleScan);
    }

    /**
     * A grant goes to the LE path through the GPS check, or straight to the classic path; a
     * refusal goes to onLocationPermissionDenied.
     */
    protected void askLocationPermission(final boolean isBleScan) {
        Nammu.askForPermission(BaseBleActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                if (isBleScan) {
                    checkLocationAndScan(0);
                } else {
                    startClassicScan(0);
                }
            }

            @Override
            public void permissionRefused() {
                onLocationPermissionDenied();
            }
        });
    }

    /**
     * Below M, or when a rationale may still be shown, shows a toast and closes the activity;
     * otherwise shows a dialog whose confirm closes the activity and whose cancel leaves it open.
     */
    private void onLocationPermissionDenied() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Toast.makeText(this, getString(R.string.location_permissions_disabled), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Logger.info("shouldShowRequestPermissionRationale = false");
        LocationPermissionDialog locationDialog = new LocationPermissionDialog(this);
        locationDialog.configure(getString(R.string.location_permissions_disabled),
                getString(R.string.confirm), getString(R.string.to_open_gps));
        locationDialog.setListener(new LocationPermissionDialog.LocationListener() {
            @Override
            public void onConfirm() {
                BaseBleActivity.this.finish();
            }

            @Override
            public void cancel() {

            }
        });
        locationDialog.show();
    }

    /**
     * Entry point for subclasses: below M no runtime check is made; on M and up coarse location
     * must already be granted, otherwise the request path resumes the same scan kind after a
     * grant.
     */
    void startScan(boolean isBleScan) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (isBleScan) {
                checkLocationAndScan(0);
            } else {
                startClassicScan(0);
            }
        } else {
            if(Nammu.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (isBleScan) {
                    checkLocationAndScan(0);
                } else {
                    startClassicScan(0);
                }
            }else
                requestLocationPermission(isBleScan);
        }
    }

    void requestWakeLockPermission() {
        if (!Nammu.checkPermission(Manifest.permission.WAKE_LOCK)) {
            Nammu.askForPermission(this, Manifest.permission.WAKE_LOCK, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                }

                @Override
                public void permissionRefused() {
                }
            });
        }
    }

    /**
     * With Bluetooth on, posts the start now, or after delayMs; with it off, asks the user to
     * enable it, and onActivityResult then posts the start with no delay, so delayMs is lost on
     * that path.
     */
    private void startClassicScan(long delayMs) {
        if (getBleManager().getAdapter().isEnabled()) {
            if(delayMs == 0)
                handler.post(startScanRunnable);
            else
                handler.postDelayed(startScanRunnable, delayMs);
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_CLASSIC);
        }
    }

    /**
     * LE counterpart of startClassicScan, using startBleScanRunnable and REQUEST_ENABLE_BLUETOOTH.
     */
    private void startBleScan(long delayMs) {
        if (getBleManager().getAdapter().isEnabled()) {
            if(delayMs == 0)
                handler.post(startBleScanRunnable);
            else
                handler.postDelayed(startBleScanRunnable, delayMs);
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * Starts a classic scan only if none is running, then re-arms the timeout; removing before
     * posting leaves exactly one pending stop.
     */
    private final Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            if(!scanning) {
                onScanPrepare();
                getBleManager().startScan(scanCallback);
                scanning = true;
                handler.removeCallbacks(stopScanRunnable);
                handler.postDelayed(stopScanRunnable, DEFAULT_SCAN_PERIOD);
            }
        }
    };

    /**
     * Posts instead of running inline, so the stop takes place after any runnables already queued
     * on the handler.
     */
    void stopClassicScan() {
        handler.post(stopScanRunnable);
    }

    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                getBleManager().stopScan();
                onScanFinished();
                scanning = false;
            }
        }
    };

    void stopBleScan() {
        handler.post(stopBleScanRunnable);
    }

    private final Runnable startBleScanRunnable = new Runnable() {
        @Override
        public void run() {
            if(!scanning_ble) {
                // Low latency mode with a 1000 ms report delay delivers batches about once a
                // second; CALLBACK_TYPE_ALL_MATCHES with an empty filter list reports every
                // advertiser seen.
                ScanSettings settings = new ScanSettings.Builder()
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000L)
                        .setUseHardwareBatchingIfSupported(true)
                        .build();
                List<ScanFilter> filters = new ArrayList<>();
                // Clears any leftover registration of this callback before starting again with the
                // same callback.
                getScanner().stopScan(bleScanCallback);
                getScanner().startScan(filters, settings, bleScanCallback);//传递了 过滤器，配置信息，回调接口 进行扫描
                onBleScanStart();
                scanning_ble = true;
                handler.removeCallbacks(stopBleScanRunnable);
                handler.postDelayed(stopBleScanRunnable, DEFAULT_SCAN_PERIOD);
            }
        }
    };

    private final Runnable stopBleScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning_ble) {
                getScanner().stopScan(bleScanCallback);
                Logger.info("stopBleScanRun ---------- ");
                onBleScanStop();
                scanning_ble = false;
            }
        }
    };

    /**
     * Only the two enable-Bluetooth codes are handled; on RESULT_OK the matching start runnable is
     * posted, and any other result leaves no scan running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_CLASSIC:
                if (RESULT_OK == resultCode) {
                    handler.post(startScanRunnable);
                }
                return;
            case REQUEST_ENABLE_BLUETOOTH:
                if (RESULT_OK == resultCode) {
                    handler.post(startBleScanRunnable);
                }
                return;
        }
    }

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nammu is set up before any permission check, and the window feature is requested before
        // super.onCreate and setContentView, as the framework requires.
        Nammu.init(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        //初始化广播管理类
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();//添加广播监听类型
        filter.addAction("download.task.Listener.onStart");
        filter.addAction("download.task.Listener.onProgress");
        filter.addAction("download.task.Listener.onStop");
        filter.addAction("download.task.Listener.onError");
        filter.addAction("download.task.Listener.onSuccess");

        // This single action reaches exitReceiver, and receiving it finishes the activity.
        broadcastManager.registerReceiver(exitReceiver, new IntentFilter("com.onemore.app.smartheadset.android.System.exit"));
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates BleService if needed; the connection callback then sets
        // serviceBound, which onDestroy checks.
        bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void onExitRequest() {
        finish();
    }

    void exitActivity(){
        finish();
    }

    @Override
    protected void onDestroy() {
        // Set first so that a later setContentView call does no setup.
        destroyed = true;
        // Pending starts and retries are removed before the stops are posted, so a queued start
        // cannot begin a new scan during teardown; the posted stops act only if a scan flag is
        // still set.
        handler.removeCallbacks(startBleScanRunnable);
        handler.removeCallbacks(startScanRunnable);
        handler.removeCallbacks(stopBleAndRescanRunnable);
        handler.removeCallbacks(retryRunnable);
        stopClassicScan();
        stopBleScan();
        if (bleManager != null) {
            bleManager.release();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(exitReceiver);
        }
        super.onDestroy();
    }
    /**
     * Forwards results to Nammu so the PermissionCallback given to askForPermission gets called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected abstract void initData();

    /**
     * A subclass that calls setContentView gets initView, setupToolbar, applyStatusBarStyle and
     * initData in that order; setupToolbar needs a view with id toolbar in the layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (!destroyed) {
            initView();
            setupToolbar();
            applyStatusBarStyle();
            initData();
        }
    }

    /**
     * Clears the title and makes the toolbar background fully transparent (alpha 0) before
     * installing it as the action bar.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.getBackground().setAlpha(0);
        this.setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null)
            actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Static class with a weak reference, so queued messages do not keep a destroyed activity
     * alive; messages that arrive after it is collected are dropped.
     */
    public static class MessageHandler extends Handler {

        private final WeakReference<BaseBleActivity> activity;

        MessageHandler(BaseBleActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            BaseBleActivity ref = activity.get();
            if (ref != null) {
                // message 31 closes the activity
                if (31 == msg.what) {
                    ref.exitActivity();
                    return;
                }
                // Every message other than 31 goes to onHandlerMessage, which is empty here.
                ref.onHandlerMessage(msg);
            }
        }
    }

    private BroadcastReceiver exitReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            onExitRequest();
        }
    };

    /**
     * Restarts discovery: stops a running classic scan and cancels a pending classic start,
     * cancels a pending LE start, then runs the GPS check and schedules an LE scan 1000 ms later.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                handler.removeCallbacks(startScanRunnable);
                getBleManager().stopScan();
                onScanFinished();
                scanning = false;
            }
            handler.removeCallbacks(startBleScanRunnable);
            checkLocationAndScan(1000);
        }
    };

    /**
     * Switches from LE to classic: stops a running LE scan without calling onBleScanStop, cancels
     * pending starts, then starts a classic scan 1000 ms later.
     */
    private final Runnable stopBleAndRescanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning_ble) {
                handler.removeCallbacks(startBleScanRunnable);
                getScanner().stopScan(bleScanCallback);
                Logger.info("stopBleScanRun ---------- ");

                scanning_ble = false;
            }
            handler.removeCallbacks(startScanRunnable);
            startClassicScan(1000);    //1s后 经典扫描
        }
    };
}
