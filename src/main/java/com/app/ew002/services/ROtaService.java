/*
 * Runs the right-side ('R') upgrade on top of the inherited OtaService, with the right image,
 * right preference keys and right-specific broadcasts. onStartCommand takes the device, image
 * path, magic code and transport flag from the intent, then builds one connector and, on Android O
 * and later, runs in the foreground. LE links pass through a discovery, MTU and notification chain
 * in leCallback before the base class hears they are connected, while classic links are reported
 * directly. handleData routes outgoing bytes by leMode, and progress, failure and completion go
 * out through the inherited broadcaster.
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

public class ROtaService extends OtaService {

    /**
     * Starts at -1 so the very first progress value, including 0, is always broadcast; afterwards
     * it holds the last value sent.
     */
    private int lastProgress = -1;

    /**
     * Only one of these is built per startConnector call, chosen by leMode; the other stays null,
     * which disconnect checks for.
     */
    private LeConnector leConnector;
    private BluetoothClient classicConnector;

    /**
     * First step of the LE setup chain: discovery, then onServicesDiscovered requests the MTU,
     * then onMtuChanged enables notifications, then onNotificationEnabled reports the connection.
     * A true result only means the chain continues in leCallback.
     */
    private void discoverServices() {
        if (destroyed) {
            return;
        }

        // If discovery cannot even be started, the link is dropped and a message shown instead of
        // waiting for onServicesDiscovered.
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
     * Reached whether or not the MTU request succeeded. On failure refresh() runs before
     * disconnect(); success arrives in onNotificationEnabled.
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
     * Returns true when destroyed, so no failure is counted. Success resets failCount and clears
     * waitingAck, and completion follows in onCharacteristicWritten. Each failure adds one to
     * failCount.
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
     * A true classic write() completes at once through onWriteComplete, since no write callback
     * arrives here. Returns false when destroyed, the opposite of the LE path, and leaves
     * failCount and waitingAck untouched.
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
     * No binder is offered, so the service is only ever started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so side is ready when startConnector passes it to
        // LeConnector.setSide.
        side = "R";
        log("dev", "ROtaService ------------- onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("dev", "ROtaService ------------- onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; there are no extras to read, so the service
        // only stays alive.
        if (intent == null) {
            return START_STICKY;
        }
        log("dev", "ROtaService ------------- onStartCommand ");
        // Null if the extra is missing; connect later passes it to the connector unchanged.
        device = intent.getParcelableExtra("ota_device_name");

        String path = intent.getStringExtra("bin_path");
        // An empty path, as judged by ByteUtil.isEmpty, selects the bundled right image and sets
        // useBuiltinBin; otherwise the given path is used and useBuiltinBin is cleared.
        if (ByteUtil.isEmpty(path)) {
            binPath = "bes/ew002_right.bin";
            useBuiltinBin = true;
        } else {
            binPath = path;
            useBuiltinBin = false;
        }

        byte[] code = intent.getByteArrayExtra("MagicCode");
        // Without the extra, the inherited magicCode keeps its current value.
        if (code != null) {
            Logger.info("R magicCode = " + HexUtils.toHex(code));
            magicCode = code;
        }

        // A missing is_ble_ota keeps the current leMode. This has to happen before startConnector,
        // which chooses the connector from it.
        leMode = intent.getBooleanExtra("is_ble_ota", leMode);
        startConnector();

        // NotificationChannel needs Android O, so on older releases no notification is posted and
        // startForeground is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            // The left-side service uses the same channel id, so the channel is created only by
            // whichever service starts first.
            if (notificationManager.getNotificationChannel("FreeBuds Lite") == null) {
                NotificationChannel channel = new NotificationChannel("FreeBuds Lite",
                        getString(R.string.headset_upgrade), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(getString(R.string.headset_upgrade));
                notificationManager.createNotificationChannel(channel);
            }

            // The notification reopens OtaUpgradeActivity; SINGLE_TOP avoids a second copy on top,
            // and FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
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
        // Only changes are sent: values 10, 10, 11 produce broadcasts for 10 and 11 only.
        if (lastProgress != progress) {
            lastProgress = progress;
            Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.right.pro");
            intent.putExtra("progress", progress);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    protected void connect() {
        if (!destroyed) {
            if (leMode) {
                // startTransfer begins as soon as connect() returns true, ahead of the setup chain
                // in leCallback; failCount is reset for the new link.
                boolean result = leConnector.connect(this, device);
                if (!result) {
                    // On a refused connect only disconnect is called; nothing here retries.
                    leConnector.disconnect();
                } else {
                    failCount = 0;
                    log("dev", "ROtaService ------------- onConnecting ");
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
        // A true connect() starts the transfer at once, and a false one returns with no retry or
        // message.
        boolean result = this.classicConnector.connect(this.device);
        if (!result) {
            return;
        }
        startTransfer();
    }

    /**
     * Reads the right-side key, so each side's random code and image SHA stay separate from the
     * left side's entries.
     */
    @Override
    protected byte[] getRandomCode(Application context) {
        return TrackerPrefs.getRandomCodeRight(context);
    }

    @Override
    protected void disconnect() {
        log("dev", "ROtaService ------------- disconnect ");
        // Touches only the connector for the current leMode; the null checks allow a disconnect
        // before startConnector has run.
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
        // LE returns mtu as it stands, which changes only when onMtuChanged reports status 0.
        // Classic falls back to getDefaultMtu() when mtu is 0 or below; for example, mtu 0 in LE
        // mode stays 0, but in classic mode it becomes getDefaultMtu().
        if (leMode) {
            return mtu;
        } else {
            return mtu > 0 ? mtu : getDefaultMtu();
        }
    }

    @Override
    protected void startConnector() {
        // Every call replaces the previous connector with a new one and wires its listener before
        // super.startConnector runs.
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
     * Classic links skip discovery and notification setup, so every state change not blocked by
     * destroyed goes straight to onConnectionChanged. Incoming data is forwarded even after
     * destroy.
     */
    private final StateListener classicCallback = new StateListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            if (!destroyed) {
                log("dev", "ROtaService onConnectionStateChanged connected = " + connected);
                onConnectionChanged(connected);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            ROtaService.this.onDataReceived(data);
        }
    };

    /**
     * LE setup chain and write pacing. Most handlers return early once destroyed; onDataReceived
     * and onCharacteristicWritten do not check it.
     */
    private final ControlListener leCallback = new ControlListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            // Logged before the destroyed check, so state changes still reach the log during
            // teardown.
            log("dev", "ROtaService onConnectionStateChanged connected = " + connected);
            if (!destroyed) {
                // A connected link starts discovery instead of being reported; onNotificationEnabled
                // reports it later. A disconnect is reported at once.
                if (connected) {
                    log("dev", "onConnectionStateChanged connected ready to discoverServices");
                    discoverServices();
                } else {
                    log("dev", "Right onConnectionStateChanged connected = false");
                    onConnectionChanged(false);
                }
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            ROtaService.this.onDataReceived(data);
        }

        @Override
        public void onMtuChanged(int status, int mtu) {
            if (!destroyed) {
                // Only status 0 stores the new mtu. Setup continues to enableNotification
                // in both cases.
                if (status == 0) {
                    log("dev", "onMtuChanged mtu = " + mtu);
                    ROtaService.this.mtu = mtu;
                    showMessage(R.string.config_mtu_successfully);
                } else {
                    log("dev", "onMtuChanged false status = " + status);
                    showMessage(R.string.config_mtu_failed);
                }
                ROtaService.this.enableNotification();
            }
        }

        @Override
        public void onServicesDiscovered(int status) {
            // The status is only logged; the characteristic check below decides what happens next.
            log("dev", "ROtaService onServicesDiscovered status = " + status);
            if (destroyed) {
                return;
            }
            // Only the write characteristic is checked here; the notify one is first used in
            // enableNotification.
            if (leConnector.hasCharacteristic(BleUuids.SERVICE_UUID, BleUuids.WRITE_UUID)) {
                // If the MTU request cannot be issued, setup jumps to enableNotification with mtu
                // unchanged; otherwise it continues in onMtuChanged.
                boolean result = leConnector.requestMtu(getDefaultMtu());
                if (!result) {
                    log("dev", "requestMtu result false");
                    enableNotification();
                } else {
                    log("dev", "requestMtu DEFAULT_MTU = " + getDefaultMtu());
                    showMessage(R.string.configing_mtu);
                }
            } else {
                log("dev", "onServicesDiscovered error service");
                showMessage(R.string.ota_error_service_uuid);
                // Without the write characteristic the setup chain stops; the only follow-up is
                // sendDelayed(129, 1000) to the base class.
                sendDelayed(129, 1000);
            }
        }

        @Override
        public void onCharacteristicWritten(int status) {
            // Each confirmed write completes the pending step and immediately sends pendingData,
            // so LE writes are paced one per confirmation. A failed status is only logged and
            // nothing more is written from here.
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
                // The only point where an LE link is reported as connected; a failed status is
                // only logged, so the base class never learns of the link.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("dev", "Right onConnectionStateChanged connected = true");
                    onConnectionChanged(true);
                } else {
                    log("dev", "Right onCharacteristicNotifyEnabled false status is " + status);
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
        // The base class handles the failure first, then the right failure intent carries
        // verificationFailed.
        super.onOtaFailed(verificationFailed);
        log("dev", "ROtaService ------------- onOtaFailed ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.right.failed");
        intent.putExtra("verificationFailed", verificationFailed);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onOtaOver() {
        // After the base class finishes, a right completion intent with no extras goes out.
        super.onOtaOver();
        log("dev", "ROtaService ------------- onOtaOver ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.right.over");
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
     * Written under the right key that getBinSha reads back; saveRandomCode pairs with
     * getRandomCode the same way.
     */
    @Override
    protected void saveBinSha(Application context, byte[] sha) {
        TrackerPrefs.setBinShaRight(context, sha);
    }

    @Override
    protected void saveRandomCode(Application context, byte[] code) {
        TrackerPrefs.setRandomCodeRight(context, code);
    }

    /**
     * Picks the transport for outgoing bytes. When destroyed, LE reports true and classic reports
     * false, so callers see different results for the same state.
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
        return TrackerPrefs.getBinShaRight(context);
    }
}
