/*
 * Runs the left-side ('L') upgrade on top of the inherited OtaService, supplying the transport,
 * the left preference keys and left-specific broadcasts. onStartCommand reads the device, image
 * path, magic code and transport flag from the intent. It builds one connector through
 * startConnector and, on Android O and later, starts in the foreground with a notification. Link
 * and data events come back through classicCallback or leCallback and reach the base class via
 * onConnectionChanged and onDataReceived. Outgoing bytes go through handleData, which picks the LE
 * or classic path by leMode, and progress, failure and completion are rebroadcast through the
 * inherited broadcaster.
 */
package com.app.ew002.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import app.bluetooth.util.BleUuids;
import app.bluetooth.util.ByteUtil;
import app.bluetooth.util.HexUtils;
import app.bluetooth.util.Logger;
import app.bluetooth.util.TrackerPrefs;

import app.bluetooth.BluetoothClient;
import app.bluetooth.LeConnector;
import bt.callback.ControlListener;
import bt.callback.StateListener;

import com.app.ew002.activity.OtaUpgradeActivity;
import com.app.ew002.application.Ew002Application;
import com.huawei.cmh1c.R;

public class LOtaService extends OtaService {
    /**
     * Starts at -1 so the first onProgress call always broadcasts, even for 0. It then holds the
     * last value sent, so repeats are dropped.
     */
    private int lastProgress = -1;

    /**
     * startConnector builds only the connector that matches leMode; the other stays null, which
     * disconnect guards against.
     */
    private LeConnector leConnector;
    private BluetoothClient classicConnector;

    /**
     * LE setup runs as a chain: connected, then discoverServices, then onServicesDiscovered checks
     * the write characteristic and requests the MTU, then onMtuChanged calls enableNotification,
     * then onNotificationEnabled reports the connection. A true result here only means the chain
     * continues in leCallback.
     */
    private void discoverServices() {
        if (destroyed) {
            return;
        }

        // A false return means discovery was not started, so the link is dropped right away rather
        // than left waiting for onServicesDiscovered.
        boolean result = leConnector.discoverServices();
        if (!result) {
            log("dev", "discoverServices reture false so bad");
            leConnector.disconnect();
            showMessage(R.string.discover_services_error);
        } else {
            // now we must wait for the onServicesDiscovered callback
            log("dev", "discoverServices reture true but we need to wait the callback");
        }
    }

    /**
     * Last step of the LE chain, reached whether or not the MTU request succeeded. On failure
     * refresh() runs before disconnect(); success is confirmed later in onNotificationEnabled.
     */
    private void enableNotification() {
        if (destroyed) {
            return;
        }
        boolean result = leConnector.enableCharacteristicNotification(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID, BleUuids.NOTIFY_UUID);
        if (!result) {
            log("dev", "enableCharacteristicNotification false ");
            leConnector.refresh();
            leConnector.disconnect();
        } else {
            log("dev", "enableCharacteristicNotification return true");
        }
    }

    /**
     * Returns true when destroyed, so the caller counts no failure for a dropped write. A
     * successful write resets failCount and clears waitingAck, but completion comes later through
     * onCharacteristicWritten. Each failed write adds one to failCount.
     */
    private boolean handleLeData(byte[] data) {
        if (destroyed) {
            return true;
        }

        if (leConnector.write(data)) {
            failCount = 0;
            waitingAck = false;
            return true;
        }

        failCount++;
        return false;
    }


    /**
     * This class gets no write callback for classic writes, so a true write() calls
     * onWriteComplete at once instead of waiting as LE does. Returns false when destroyed, unlike
     * the LE path, and never changes failCount or waitingAck.
     */
    private boolean handleClassicData(byte[] data) {
        if (destroyed) {
            return false;
        }

        if (classicConnector.write(data)) {
            onWriteComplete();
            return true;
        }
        return false;
    }


    /**
     * Returning null offers no binder, so this service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before onStartCommand, and startConnector hands side to
        // LeConnector.setSide.
        side = "L";
        log("dev", "LOtaService ------------- onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("dev", "LOtaService ------------- onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; with no extras
        // nothing is configured and the service just stays alive.
        if (intent == null) {
            return START_STICKY;
        }
        log("dev", "LOtaService ------------- onStartCommand ");
        // May be null if the extra is absent; connect passes it to the connector as it is.
        device = intent.getParcelableExtra("ota_device_name");

        String path = intent.getStringExtra("bin_path");
        // When ByteUtil.isEmpty reports the path empty, the bundled left image is used and
        // useBuiltinBin is set; any other path is used as given, with useBuiltinBin cleared.
        if (ByteUtil.isEmpty(path)) {
            binPath = "bes/ew002_left.bin";
            useBuiltinBin = true;
        } else {
            binPath = path;
            useBuiltinBin = false;
        }
        byte[] code = intent.getByteArrayExtra("MagicCode");
        // A missing extra leaves the inherited magicCode as it was.
        if (code != null) {
            Logger.info("L magicCode = " + HexUtils.toHex(code));
            magicCode = code;
        }
        // Without is_ble_ota, leMode keeps its current value. It must be settled before
        // startConnector, which builds the connector from it.
        leMode = intent.getBooleanExtra("is_ble_ota", leMode);
        startConnector();
        // Below Android O no notification is posted and startForeground is not called, because
        // NotificationChannel needs that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            // The channel id is shared with the right-side service, so whichever starts first
            // creates the channel and every later start reuses it.
            if (notificationManager.getNotificationChannel("FreeBuds Lite") == null) {
                NotificationChannel channel = new NotificationChannel("FreeBuds Lite",
                        getString(R.string.headset_upgrade), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(getString(R.string.headset_upgrade));
                notificationManager.createNotificationChannel(channel);
            }

            // Tapping the notification opens OtaUpgradeActivity. SINGLE_TOP reuses the activity
            // when it is already on top, and FLAG_UPDATE_CURRENT updates an existing PendingIntent
            // with this one's extras.
            Intent nfIntent = new Intent(Ew002Application.getInstance(), OtaUpgradeActivity.class);
            nfIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "FreeBuds Lite")
                            .setContentTitle(getString(R.string.headset_upgrade))
                            .setContentText("")
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .setPriority(Notification.PRIORITY_MIN)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true);

            startForeground(513, builder.build());
        }
        return START_STICKY;
    }

    @Override
    protected void onProgress(int progress) {
        // Repeats are filtered: progress 5, 5, 6 sends two broadcasts, one for 5 and one for 6.
        if (lastProgress != progress) {
            lastProgress = progress;
            Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.pro");
            intent.putExtra("progress", progress);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    protected void connect() {
        if (!destroyed) {
            if (leMode) {
                // In LE mode startTransfer runs as soon as connect() returns true, before
                // leCallback has finished setup and reported the link. failCount is reset for the
                // new attempt.
                boolean result = leConnector.connect(this, device);
                if (!result) {
                    // A refused connect is followed by disconnect and nothing else; no retry is
                    // scheduled here.
                    leConnector.disconnect();
                } else {
                    failCount = 0;
                    log("dev", "LOtaService ------------- onConnecting ");
                    startTransfer();
                }
            } else {
                connectClassic();
            }
        }
    }

    private void connectClassic() {
        if (destroyed) {
            return;
        }
        // Classic mode also calls startTransfer right after a true connect(). A false result
        // returns quietly, with no retry or message.
        boolean result = this.classicConnector.connect(this.device);
        if (!result) {
            return;
        }
        startTransfer();
    }

    /**
     * Left-side keys keep this side's random code and image SHA apart from the right side's, which
     * uses its own TrackerPrefs entries.
     */
    @Override
    protected byte[] getRandomCode(Application context) {
        return TrackerPrefs.getRandomCodeLeft(context);
    }

    @Override
    protected void disconnect() {
        log("dev", "LOtaService ------------- disconnect ");
        // Only the connector for the current leMode is touched; the null checks cover a disconnect
        // before startConnector has built it.
        if (leMode) {
            if (leConnector != null) {
                leConnector.disconnect();
            }
        } else {
            if (classicConnector != null) {
                classicConnector.disconnect();
            }
        }
    }

    @Override
    protected int getMtuSize() {
        // LE returns mtu as it stands, which changes only on a successful onMtuChanged. Classic
        // substitutes getDefaultMtu() when mtu is 0 or below.
        if (leMode) {
            return mtu;
        } else {
            return mtu > 0 ? mtu : getDefaultMtu();
        }
    }

    @Override
    protected void startConnector() {
        // Each call builds a fresh connector, replacing any earlier one, and attaches the listener
        // before super.startConnector runs.
        if (leMode) {
            leConnector = new LeConnector();
            leConnector.setSide(side);
            leConnector.setListener(leCallback);
        } else {
            classicConnector = new BluetoothClient();
            classicConnector.addListener(classicCallback);
        }
        super.startConnector();
    }

    /**
     * Classic links go through no discovery or notification setup here, so state changes go
     * straight to the base class. onDataReceived forwards data without checking destroyed.
     */
    private final StateListener classicCallback = new StateListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            if (!destroyed) {
                onConnectionChanged(connected);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            LOtaService.this.onDataReceived(data);
        }
    };

    /**
     * Drives the LE setup chain and write pacing. Most handlers stop once destroyed is set;
     * onDataReceived and onCharacteristicWritten do not check it.
     */
    private final ControlListener leCallback = new ControlListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            if (!destroyed) {
                // A connected link is not reported yet; onNotificationEnabled reports it once
                // notifications are on. A disconnect is reported at once.
                if (connected) {
                    log("dev", "onConnectionStateChanged connected ready to discoverServices");
                    discoverServices();
                } else {
                    log("dev", "Left onConnectionStateChanged connected = false");
                    onConnectionChanged(connected);
                }
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            LOtaService.this.onDataReceived(data);
        }

        @Override
        public void onMtuChanged(int status, int mtu) {
            if (!destroyed) {
                // Status 0 stores the new mtu, and any other value keeps the old one. Either way
                // setup moves on to enableNotification.
                if (status == 0) {
                    log("dev", "onMtuChanged mtu = " + mtu);
                    LOtaService.this.mtu = mtu;
                    showMessage(R.string.config_mtu_successfully);
                } else {
                    log("dev", "onMtuChanged false status = " + status);
                    showMessage(R.string.config_mtu_failed);
                }
                LOtaService.this.enableNotification();
            }
        }

        @Override
        public void onServicesDiscovered(int status) {
            if (destroyed) {
                return;
            }
            // Only the write characteristic is checked here; the notify characteristic is first
            // needed in enableNotification.
            if (leConnector.hasCharacteristic(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID)) {
                // If the MTU request cannot be sent, setup skips straight to enableNotification
                // with mtu unchanged; otherwise it resumes in onMtuChanged.
                boolean result = leConnector.requestMtu(getDefaultMtu());
                if (!result) {
                    log("dev", "requestMtu result false");
                    enableNotification();
                } else {
                    showMessage(R.string.configing_mtu);
                }
            } else {
                log("dev", "onServicesDiscovered error service");
                showMessage(R.string.ota_error_service_uuid);
                // Without the write characteristic the setup chain ends here; the only follow-up
                // is sendDelayed(129, 1000) to the base class.
                sendDelayed(129, 1000);
            }
        }

        @Override
        public void onCharacteristicWritten(int status) {
            // A confirmed write completes the pending step and sends pendingData straight away, so
            // LE writes go out one after another, each after the previous one is confirmed. A
            // failed status is only logged and sends nothing further.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onWriteComplete();
                writeData(pendingData);
            } else {
                log("dev", "onWritten return false status is " + status);
            }
        }

        @Override
        public void onNotificationEnabled(int status) {
            if (!destroyed) {
                // This is the only place an LE link is reported as connected. A failed status is
                // only logged, so the base class never hears of the connection.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("dev", "Left onConnectionStateChanged connected = true");
                    onConnectionChanged(true);
                } else {
                    log("dev", "Left onCharacteristicNotifyEnabled false status is " + status);
                }
            }
        }
    };

    @Override
    protected boolean isLeMode() {
        return this.leMode;
    }

    @Override
    protected void onOtaFailed(boolean verificationFailed) {
        // The base class handles the failure first; the left failure intent then carries
        // verificationFailed.
        super.onOtaFailed(verificationFailed);
        log("dev", "LOtaService ------------- onOtaFailed ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.failed");
        intent.putExtra("verificationFailed", verificationFailed);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onOtaOver() {
        // After the base class finishes, a left completion intent with no extras is broadcast.
        super.onOtaOver();
        log("dev", "LOtaService ------------- onOtaOver ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.over");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * This override and the next two only delegate to OtaService and add no behavior.
     */
    @Override
    protected void onWriteComplete() {
        super.onWriteComplete();
    }

    @Override
    protected void onOtaStart() {
        super.onOtaStart();
    }

    @Override
    protected void onError(int error, int errorDesc) {
        super.onError(error, errorDesc);
    }

    /**
     * Stored under the left key that getBinSha reads back, just as saveRandomCode pairs with
     * getRandomCode.
     */
    @Override
    protected void saveBinSha(Application context, byte[] sha) {
        TrackerPrefs.setBinShaLeft(context, sha);
    }

    @Override
    protected void saveRandomCode(Application context, byte[] code) {
        TrackerPrefs.setRandomCodeLeft(context, code);
    }

    /**
     * Transport switch for outgoing bytes. When destroyed, the LE path returns true and the
     * classic path returns false, so callers see different results for the same state.
     */
    @Override
    protected boolean handleData(byte[] data) {
        if (leMode) {
            return handleLeData(data);
        } else {
            return handleClassicData(data);
        }
    }

    @Override
    protected byte[] getBinSha(Application context) {
        return TrackerPrefs.getBinShaLeft(context);
    }
}
