/*
 * Checks the two firmware images bundled as assets against fixed digests, scans for the left and
 * right earbuds whose addresses match the device info passed in the launching intent, then runs
 * one OTA service per side and shows their combined progress. Control moves through two paths:
 * otaReceiver turns service broadcasts into changes of leftStage/rightStage, and onHandlerMessage
 * runs delayed numbered messages that start services, retry, show errors and tick timers. A side's
 * stage only moves forward: 1 means first start, 2 means stopped after an early failure, 3 means
 * restarted, 4 means failed, and 5 means finished or no device. Once both sides reach stage 5, a
 * timer keeps raising the progress bar for at least thirty seconds before the success screen or
 * the failure dialog. The shared flags destroyed and dialogShowing make the handler drop every
 * later message, which freezes retries and timers.
 */
package com.app.ew002.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.model.ScanResultParser;
import app.bluetooth.util.BleUuids;
import app.bluetooth.util.HmacUtil;
import app.bluetooth.util.Logger;
import app.bluetooth.util.ByteUtil;

import com.app.ew002.services.LOtaService;
import com.app.ew002.services.ROtaService;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.UpgradeErrorDialog;
import com.huawei.cmh1c.R;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 固件升级
 */
public class OtaUpgradeActivity extends BaseBleActivity {
    /**
     * Minimum time after both sides finish before the result is shown. Message 21 keeps ticking
     * until 30 * 1000 = 30000 ms have passed since otaStartMillis.
     */
    private static final long MIN_OTA_DURATION_MS = 30 * 1000;

    /**
     * Expected digest of the left image. verifyBinFiles compares it, lowercased, with the string
     * from readLeftBinHash.
     */
    private static final String LEFT_BIN_SHA = "1e51857d218c737dfbff8ca56eafbffdcc8498deaa65cbd9b032e324d11ebfd1";
    /**
     * Expected digest of the right image, checked the same way against readRightBinHash.
     */
    private static final String RIGHT_BIN_SHA = "27e183ca6da763ef2a35cab637de1b497e6cd05bcecf668a1131bbb134185a20";
    private TextView durationText;
    private ProgressBar totalProgressBar;
    private TextView totalProgressText;
    private View progressInfoLayout;
    private View scanningLayout;
    private ImageView scanLoading;
    private View upgradeHint;

    private ConfirmDialog otaOverDialog;
    private UpgradeErrorDialog errorDialog;
    private RotateAnimation rotateAnimation;

    private ScanResultParser leftDeviceInfo;
    private ScanResultParser rightDeviceInfo;
    private BluetoothDevice leftDevice;
    private BluetoothDevice rightDevice;

    /**
     * Stage of each side. The set* helpers only raise it, but startLeftOta/startRightOta assign 1,
     * 3 or 5 directly, and the receiver and handler branch on those exact values.
     */
    private int leftStage = 0;
    private int rightStage = 0;
    /**
     * -1 until the first positive progress broadcast arrives. A negative value means the side has
     * sent no progress, and the finish handling uses that to decide whether to restart the other
     * side.
     */
    private int leftProgress = -1;
    private int rightProgress = -1;
    /**
     * Set once, when both devices are matched (message 38), and used as the base for the
     * elapsed-time label.
     */
    private long upgradeStartTime = 0;
    /**
     * True from a failure broadcast until its delayed message runs or a later progress broadcast
     * cancels it.
     */
    private boolean leftTimeoutPending = false;
    private boolean rightTimeoutPending = false;
    /**
     * The two weights are equal and updateProgress divides by 889 * 2, so the weighted sum is the
     * plain average of both sides.
     */
    private final int leftWeight = 889;
    private final int rightWeight = 889;
    private boolean leftUpgrading = false;
    private boolean rightUpgrading = false;
    /**
     * Decremented by message 3, which reposts itself every 3 s until the value drops below zero.
     */
    private int countdown = 20;
    /**
     * Set whenever a result or error dialog opens. From then on onHandlerMessage ignores every
     * message after calling super.
     */
    private boolean dialogShowing = false;
    private boolean timedOut = false;
    private boolean upgradeCompleted = false;
    private boolean resultDialogVisible = false;
    /**
     * Set when both matching devices have been found, so later scan callbacks stop changing the
     * chosen devices.
     */
    private boolean devicesMatched = false;
    /**
     * Both services get the same magic code array, taken from BleUuids.
     */
    private final byte[] leftMagicCode = BleUuids.MAGIC_CODE;
    private final byte[] rightMagicCode = leftMagicCode;
    /**
     * Counts extra scans. onScanFinished allows 3 of them before it schedules the scan error.
     */
    private int scanRetries = 0;
    /**
     * Set by a failure broadcast that carries verificationFailed. While it is set, further failure
     * broadcasts for that side are ignored, and messages 35/36 clear it after showing the error.
     */
    private boolean leftVerificationFailed = false;
    private boolean rightVerificationFailed = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * -1 until both sides finish. From then on the final progress timer and updateProgress's time
     * bonus count from it.
     */
    private long otaStartMillis = -1;
    /**
     * Last elapsed time shown by message 2, passed to the success screen as ota_time.
     */
    private int elapsedSeconds = 0;

    /**
     * Latest RSSI per lowercased address, used to decide whether a newly found device replaces the
     * one already chosen for a side.
     */
    private final Map<String, Integer> deviceRssiMap = new HashMap<>();
    /**
     * Receives progress, finish and failure broadcasts from the two OTA services. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver otaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (destroyed) {
                return;
            }
            String action = intent.getAction();
            // The extra defaults to -1 when it is absent. Any positive value takes the progress
            // branch below, and 0 or less falls through to the finish/failure mapping.
            int progress = intent.getIntExtra("progress", -1);
            int intState = -1;
            if (ByteUtil.isEmpty(action)) {
                return;
            }
            // A positive progress value shows the side is still running, so any pending failure
            // timeout for that side is cancelled before the bar is recomputed.
            if (progress > 0) {
                switch (action) {
                    case "com.onemore.app.smartheadset.android.ota.left.pro":
                        leftProgress = progress;
                        if (leftTimeoutPending) {
                            // Removes both the error-dialog message (35) and the stop-and-retry
                            // message (6), since a failure broadcast schedules one or the other.
                            handler.removeMessages(35);
                            handler.removeMessages(6);
                            leftTimeoutPending = false;
                        }
                        // A value below 100 marks the side as upgrading, and exactly 100 clears
                        // the flag. Values above 100 leave it unchanged.
                        if (!leftUpgrading && leftProgress < 100) {
                            leftUpgrading = true;
                        } else if (leftProgress == 100) {
                            leftUpgrading = false;
                        }
                        break;
                    case "com.onemore.app.smartheadset.android.ota.right.pro":
                        rightProgress = progress;
                        if (rightTimeoutPending) {
                            handler.removeMessages(36);
                            handler.removeMessages(7);
                            rightTimeoutPending = false;
                        }
                        if (!rightUpgrading && rightProgress < 100) {
                            rightUpgrading = true;
                        } else if (rightProgress == 100) {
                            rightUpgrading = false;
                        }
                        break;
                    default:
                        // Unknown actions return before updateProgress, so only left/right
                        // progress changes the bar.
                        return;
                }
                updateProgress();
                return;
            }
            // Maps each finish or failure action to a local code: 0 for left over, 1 for left
            // failed, 2 for right failed, 3 for right over.
            switch (action) {
                case "com.onemore.app.smartheadset.android.ota.left.over":
                    intState = 0;
                    break;
                case "com.onemore.app.smartheadset.android.ota.left.failed":
                    intState = 1;
                    break;
                case "com.onemore.app.smartheadset.android.ota.right.failed":
                    intState = 2;
                    break;
                case "com.onemore.app.smartheadset.android.ota.right.over":
                    intState = 3;
                    break;
                default:
                    break;
            }
            switch (intState) {
                // Left finished. If the right side is also at 5, the final timer starts. If the
                // right side has not started (stage 0), it starts now. If it started but has sent
                // no progress, message 34 restarts it after 3 s.
                case 0:
                    setLeftStage(5);
                    stopService(new Intent(OtaUpgradeActivity.this, LOtaService.class));
                    leftUpgrading = false;
                    if (rightStage == 5) {
                        tryFinishUpgrade();
                    } else if (rightStage == 0) {
                        handler.removeMessages(19);
                        handler.sendEmptyMessage(19);
                    } else if (rightProgress < 0) {
                        handler.removeMessages(34);
                        handler.sendEmptyMessageDelayed(34, 3000);
                    }
                    break;
                case 1:
                    // A side whose verification failure is still recorded ignores repeated failure
                    // broadcasts until message 35 has shown the error.
                    if (!leftVerificationFailed) {
                        leftTimeoutPending = true;
                        leftUpgrading = false;
                        leftVerificationFailed = intent.getBooleanExtra("verificationFailed", false);
                        Logger.info("L verificationFailed = " + leftVerificationFailed);
                        // A verification failure, a side already restarted (stage 3 or more), or a
                        // side that has sent progress leads to the error dialog after 10 s, and
                        // arg1 = 100 selects the damaged-image text. Any other case schedules
                        // message 6 after 5 s, which stops the service and may retry. A progress
                        // broadcast arriving in between cancels either message.
                        if (leftVerificationFailed || leftStage >= 3 || leftProgress >= 0) {
                            handler.removeMessages(35);
                            Message message = new Message();
                            message.what = 35;
                            if (leftVerificationFailed) {
                                message.arg1 = 100;
                                handler.sendMessageDelayed(message, 10000);
                            } else {
                                handler.sendMessageDelayed(message, 10000);
                            }
                        } else {
                            handler.removeMessages(6);
                            handler.sendEmptyMessageDelayed(6, 5000);
                        }
                    }
                    break;
                case 2:
                    // Mirror of the left failure handling, using messages 36 and 7 for the right
                    // side.
                    if (!rightVerificationFailed) {
                        rightTimeoutPending = true;
                        rightUpgrading = false;
                        rightVerificationFailed = intent.getBooleanExtra("verificationFailed", false);
                        Logger.info("R verificationFailed = " + rightVerificationFailed);
                        if (rightVerificationFailed || rightStage >= 3 || rightProgress >= 0) {
                            handler.removeMessages(36);
                            Message message = new Message();
                            message.what = 36;
                            if (rightVerificationFailed) {
                                message.arg1 = 100;
                                handler.sendMessageDelayed(message, 10000);
                            } else {
                                handler.sendMessageDelayed(message, 10000);
                            }
                        } else {
                            handler.removeMessages(7);
                            handler.sendEmptyMessageDelayed(7, 5000);
                        }
                    }
                    break;
                case 3:
                    // Right finished. This mirrors the left case: finish if the left side is also
                    // done, start the left side if it is still at 0, or restart it through message
                    // 33 after 3 s if it has sent no progress.
                    setRightStage(5);
                    stopService(new Intent(OtaUpgradeActivity.this, ROtaService.class));
                    rightUpgrading = false;
                    if (leftStage == 5) {
                        tryFinishUpgrade();
                    } else if (leftStage == 0) {
                        handler.removeMessages(18);
                        handler.sendEmptyMessage(18);
                    } else if (leftProgress < 0) {
                        handler.removeMessages(33);
                        handler.sendEmptyMessageDelayed(33, 3000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 启动右OTA任务
     */
    private void startRightOta() {
        // A missing right device is treated as finished (stage 5), so the side no longer blocks
        // the finish check.
        if (rightDevice != null) {
            // A side already marked failed is not restarted. Both services stop and the
            // side-specific error dialog opens instead.
            if (rightStage == 4) {
                stopOtaServices();
                String rightRetry = getString(R.string.right_headset_upgrade_error_pls_retry_later);
                String rightExit = getString(R.string.exit_upgrade);
                String rightRetryTxt = getString(R.string.re_upgrade);
                showErrorDialog(rightRetry, rightExit, rightRetryTxt);
                return;
            }
            Intent rightIntent = new Intent(this, ROtaService.class);
            rightIntent.putExtra("ota_device_addr", rightDevice.getAddress());
            rightIntent.putExtra("ota_device_name", rightDevice);
            rightIntent.putExtra("is_ble_ota", false);
            if (rightMagicCode != null) {
                rightIntent.putExtra("MagicCode", rightMagicCode);
            }
            rightUpgrading = true;
            // A first start sets stage 1, and a start after the early-failure stop (stage 2 or
            // more) sets stage 3. Stage 3 is what makes the next failure show the error instead of
            // retrying again.
            if (rightStage >= 2) {
                rightStage = 3;
            } else {
                rightStage = 1;
            }
            // From Android O on, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(rightIntent);
            } else {
                startService(rightIntent);
            }
        } else {
            rightStage = 5;
        }
    }

    /**
     * Opens the success screen with the elapsed seconds last shown by message 2 and closes this
     * screen.
     */
    private void gotoUpgradeSuccess() {
        Intent intent = new Intent(this, UpgradeSuccessActivity.class);
        intent.putExtra("ota_time", elapsedSeconds);
        startActivity(intent);
        finish();
    }

    /**
     * Records the moment both sides finished and starts message 21, which ticks every 1.5 s until
     * MIN_OTA_DURATION_MS has passed.
     */
    private void startOtaTimer() {
        otaStartMillis = System.currentTimeMillis();
        handler.removeMessages(21);
        handler.sendEmptyMessageDelayed(21, 1500);
    }

    private void stopRotateAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
    }

    private void updateProgress() {
        // Firmware progress fills up to 80 %. For example, left 100 and right 50 give (88900 +
        // 44450) / 1778 = 75, then 75 * 80 / 100 = 60. With both still at -1 the result truncates
        // to 0.
        int averageProgress = (int) (((((leftProgress * leftWeight) + (rightProgress * rightWeight)) / (889 * 2)) * 80) / 100.0f);
        int adjusted = 0;
        // After both sides finish, elapsed seconds * 2 / 3 is added. Thirty seconds gives 20,
        // which brings 80 up to exactly 100 when the final timer ends.
        if (otaStartMillis > 0) {
            adjusted = (int) ((((System.currentTimeMillis() - otaStartMillis) / 1000.0f) * 2.0f) / 3.0f);
        }
        adjusted += averageProgress;
        int newProgress = adjusted > 100 ? 100 : adjusted;
        if (newProgress < 0) {
            newProgress = 0;
        }
        // The bar only moves forward, so a lower recomputed value never shows a step back.
        if (newProgress > totalProgressBar.getProgress()) {
            totalProgressBar.setProgress(newProgress);
            totalProgressText.setText(newProgress + "%");
        }
    }

    private void onCountdownTick() {
    }

    /**
     * 校验
     */
    private boolean verifyBinFiles() {
        // Both digests must be present and equal to the expected constants. On any mismatch the
        // services stop and the damaged-image dialog opens, and onCreate then skips the scan.
        String leftShaValue = readLeftBinHash();
        String rightShaValue = readRightBinHash();
        if (ByteUtil.isEmpty(leftShaValue) || ByteUtil.isEmpty(rightShaValue) || !leftShaValue.equals(LEFT_BIN_SHA.toLowerCase()) || !rightShaValue.equals(RIGHT_BIN_SHA.toLowerCase())) {
            stopOtaServices();
            String msg = getString(R.string.bin_file_damaged);
            String exit = getString(R.string.exit_upgrade);
            String retry = getString(R.string.re_upgrade);
            showErrorDialog(msg, exit, retry);
            return false;
        }
        return true;
    }

    /**
     * 判断查找的设备是否和传入的设备信息匹配
     */
    private boolean checkOtaDevices() {
        // Returns true only when both device infos and both found devices exist and each found
        // address matches its expected MAC, compared lowercased from the third character onward.
        if (destroyed) {
            return false;
        }
        Logger.info("checkOTADevice============================================================");
        if ((leftDeviceInfo == null) || (rightDeviceInfo == null)) {
            Logger.info("checkOTADevice============================================================false");
            return false;
        } else if ((leftDevice == null) || (rightDevice == null) || destroyed) {
            Logger.info("checkOTADevice============================================================false");
            return false;
        } else if (leftDeviceInfo.getMac().toLowerCase().substring(2).equals(leftDevice.getAddress().toLowerCase().substring(2)) &&
                rightDeviceInfo.getMac().toLowerCase().substring(2).equals(rightDevice.getAddress().toLowerCase().substring(2))) {
            Logger.info("checkOTADevice============================================================true");
            return true;
        } else {
            // A found device whose address does not match is dropped to null, so the scan can pick
            // another candidate for that side.
            if (!leftDeviceInfo.getMac().toLowerCase().substring(2).equals(leftDevice.getAddress().toLowerCase().substring(2))) {
                leftDevice = null;
            }
            if (!rightDeviceInfo.getMac().toLowerCase().substring(2).equals(rightDevice.getAddress().toLowerCase().substring(2))) {
                rightDevice = null;
            }
            Logger.info("checkOTADevice============================================================false");
            return false;
        }
    }

    private void showOtaOverDialog() {
        // Does nothing until both sides are at stage 4 or 5, and does not stack a second dialog.
        if (leftStage < 4 || rightStage < 4) {
            return;
        }
        if (otaOverDialog != null && otaOverDialog.isShowing()) {
            return;
        }
        otaOverDialog = new ConfirmDialog(this);
        // Any failed side shows the failure dialog, and confirming it posts message 31. When both
        // sides are at 5, the bar is forced to 100 % and the success screen opens.
        if (leftStage == 4 || rightStage == 4) {
            dialogShowing = true;
            resultDialogVisible = true;
            String uploadFailError = getString(R.string.upgrade_failed_pls_retry_later);
            String uploadFailExitUpdate = getString(R.string.exit_upgrade);
            String uploadFailReUpdate = getString(R.string.re_upgrade);
            otaOverDialog.configure(uploadFailError, uploadFailExitUpdate, uploadFailReUpdate);
            Logger.info("otaOverDialog show ");
            otaOverDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    handler.removeMessages(31);
                    handler.sendEmptyMessage(31);
                }

                @Override
                public void cancel() {
                }
            });
            otaOverDialog.show();
        } else {
            if (totalProgressBar != null) {
                totalProgressBar.setProgress(100);
                totalProgressText.setText("100%");
            }
            gotoUpgradeSuccess();
        }
    }

    private void tryFinishUpgrade() {
        // upgradeCompleted makes sure the final timer starts only once, even if both finish
        // broadcasts are handled after both stages are 5.
        if (leftStage == 5 && rightStage == 5 && !upgradeCompleted) {
            upgradeCompleted = true;
            startOtaTimer();
        }
    }

    /**
     * 退出或停止升级
     */
    private void onExitRequested() {
        // When both sides already have a final result, exiting needs no confirmation and returns
        // RESULT_OK. Otherwise a confirmation dialog asks first, and confirming returns
        // RESULT_CANCELED.
        if (leftStage >= 4 && rightStage >= 4) {
            setResult(RESULT_OK);
            // Setting destroyed before stopping the services makes the receiver and handler ignore
            // anything the services still send.
            destroyed = true;
            stopOtaServices();
            handler.removeMessages(31);
            handler.sendEmptyMessage(31);
            return;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        String upgradeExitTips = getString(R.string.ota_exit_tips);
        confirmDialog.configure(upgradeExitTips, null, null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                setResult(RESULT_CANCELED);
                destroyed = true;
                stopOtaServices();
                handler.removeMessages(31);
                handler.sendEmptyMessage(31);
            }

            @Override
            public void cancel() {
            }
        });
        confirmDialog.show();
    }

    /**
     * 停止固件升级
     */
    private void stopOtaServices() {
        Intent leftIntent = new Intent(this, LOtaService.class);
        stopService(leftIntent);
        Intent rightIntent = new Intent(this, ROtaService.class);
        stopService(rightIntent);
    }

    /**
     * 读取左耳固件并计算摘要
     */
    private String readLeftBinHash() {
        // Reads the left image asset in one read sized by available(), then passes the bytes to
        // HmacUtil.hmacSha256. An empty asset, a failed read or any exception returns null, which
        // verifyBinFiles treats as a mismatch.
        InputStream inputStream = null;
        byte[] content = null;

        try {
            inputStream = getAssets().open("bes/ew002_left.bin");
            int size = inputStream.available();

            if (size <= 0) {
                return null;
            }

            content = new byte[size];
            int read = inputStream.read(content, 0, size);
            if (read <= 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            content = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (content != null) {
                return HmacUtil.hmacSha256(this, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads the expected left and right device info from the launching intent. A missing extra
     * leaves its field null, and then onDeviceFound ignores every device.
     */
    private void readDeviceInfoExtras() {
        Intent intent = getIntent();
        Serializable deviceLeftSerializable = intent.getSerializableExtra("device_left_info");
        Serializable deviceRightSerializable = intent.getSerializableExtra("device_right_info");
        if (deviceLeftSerializable != null) {
            leftDeviceInfo = (ScanResultParser) deviceLeftSerializable;
        }
        if (deviceRightSerializable != null) {
            rightDeviceInfo = (ScanResultParser) deviceRightSerializable;
        }
    }

    /**
     * 读取右耳固件并计算摘要
     */
    private String readRightBinHash() {
        // Same as readLeftBinHash, but for the right image asset.
        InputStream inputStream = null;
        byte[] content = null;

        try {
            inputStream = getAssets().open("bes/ew002_right.bin");
            int size = inputStream.available();

            if (size <= 0) {
                return null;
            }

            content = new byte[size];
            int read = inputStream.read(content, 0, size);
            if (read <= 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            content = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (content != null) {
                return HmacUtil.hmacSha256(this, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pads to two digits for the mm:ss label. For example, 5 gives "05" and 12 gives "12".
     */
    private String padTwoDigits(int number) {
        String prefix = "";
        if (number >= 10) {
            prefix = prefix + "";
        } else {
            prefix = prefix + "";
            prefix = prefix + "0";
        }
        prefix = prefix + number;
        return prefix;
    }

    /**
     * 获取或释放唤醒锁
     */
    private void setScreenWakeLock(Context context, boolean enable) {
        // Acquires a partial wake lock from setContentView so the CPU stays on during the upgrade.
        // onDestroy releases it and clears the reference.
        if (enable) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getPackageName());
                wakeLock.acquire();
            }
        } else if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Only raises the stage. For example, after stage 5, setLeftStage(4) leaves it at 5, so a late
     * failure cannot undo a finish.
     */
    private void setLeftStage(int stage) {
        if (leftStage < stage) {
            leftStage = stage;
        }
    }

    private void setRightStage(int stage) {
        if (rightStage < stage) {
            rightStage = stage;
        }
    }

    /**
     * 显示固件升级布局
     */
    private void showUpgradingLayout() {
        // Swaps the scanning view for the progress view and stops the spinner once both devices
        // are matched.
        if (scanningLayout != null && scanningLayout.getVisibility() == View.VISIBLE) {
            scanningLayout.setVisibility(View.INVISIBLE);
        }
        if (progressInfoLayout != null && progressInfoLayout.getVisibility() != View.VISIBLE) {
            progressInfoLayout.setVisibility(View.VISIBLE);
        }
        if (upgradeHint != null && upgradeHint.getVisibility() != View.VISIBLE) {
            upgradeHint.setVisibility(View.VISIBLE);
        }
        stopRotateAnimation();
    }

    /**
     * Only one error dialog can show at a time. Setting dialogShowing freezes all handler work.
     */
    private void showErrorDialog(String message, String exitText, String retryText) {
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        dialogShowing = true;
        errorDialog = new UpgradeErrorDialog(this);
        errorDialog.configure(message, exitText, retryText);
        errorDialog.setListener(new UpgradeErrorDialog.UpgradeListener() {
            @Override
            public void onConfirm() {
                setResult(RESULT_CANCELED);
                destroyed = true;
                stopOtaServices();
                handler.removeMessages(31);
                handler.sendEmptyMessage(31);
            }

            @Override
            public void cancel() {
                // Restarts the flow from the device scan screen, flagged as a retry.
                Intent intent = new Intent(OtaUpgradeActivity.this, ScanBTDeviceActivity.class);
                intent.putExtra("is_ota_retry", true);
                startActivity(intent);
                finish();
            }
        });
        resultDialogVisible = true;
        errorDialog.show();
    }

    /**
     * 启动左耳OTA任务
     */
    private void startLeftOta() {
        // Left counterpart of startRightOta: stage 4 shows the left error, a missing device counts
        // as finished, and a restart after stage 2 sets stage 3.
        if (leftDevice != null) {
            if (leftStage == 4) {
                stopOtaServices();
                String leftRetry = getString(R.string.left_headset_upgrade_error_pls_retry_later);
                String leftExit = getString(R.string.exit_upgrade);
                String leftRetryTxt = getString(R.string.re_upgrade);
                showErrorDialog(leftRetry, leftExit, leftRetryTxt);
                return;
            }
            Intent leftIntent = new Intent(this, LOtaService.class);
            leftIntent.putExtra("ota_device_addr", leftDevice.getAddress());
            leftIntent.putExtra("ota_device_name", leftDevice);
            leftIntent.putExtra("is_ble_ota", false);
            if (leftMagicCode != null) {
                leftIntent.putExtra("MagicCode", leftMagicCode);
            }
            leftUpgrading = true;
            if (leftStage >= 2) {
                leftStage = 3;
            } else {
                leftStage = 1;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(leftIntent);
            } else {
                startService(leftIntent);
            }
        } else {
            leftStage = 5;
        }
    }

    /**
     * Builds the spinner once: one full turn per second around its center, repeating without end.
     */
    private void startScanAnimation() {
        if (rotateAnimation == null) {
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000L);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(linearInterpolator);
        }
        scanLoading.startAnimation(rotateAnimation);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super.onDeviceFound(device, rssi, scanRecord);
        if (destroyed) {
            return;
        }
        // Candidates are considered only while both expected infos exist and no matched pair has
        // been found yet. Every RSSI is recorded first, so the chosen device's entry always exists
        // when it is looked up below.
        if ((leftDeviceInfo != null) && (rightDeviceInfo != null) && !devicesMatched) {
            Logger.info("onSppOTADeviceFound name = " + device.getName() + "  address = " + device.getAddress());
            deviceRssiMap.put(device.getAddress().toLowerCase(), rssi);
            // A name containing HWL is a left candidate. If a left device is already chosen, it is
            // replaced only when its stored RSSI is 0 or weaker. For example, a stored -70 loses
            // to a new -60, but only if the new address matches the expected MAC.
            if (device.getName().contains("HWL")) {
                if ((leftDevice != null) && (leftDevice.getAddress() != null)) {
                    if ((deviceRssiMap.get(leftDevice.getAddress().toLowerCase()).intValue() == 0) ||
                            (deviceRssiMap.get(leftDevice.getAddress().toLowerCase()).intValue() < rssi)) {
                        if (leftDeviceInfo.getMac().toLowerCase().substring(2).equals(device.getAddress().toLowerCase().substring(2))) {
                            leftDevice = device;
                        }
                    }
                } else if (leftDeviceInfo.getMac().toLowerCase().substring(2).equals(device.getAddress().toLowerCase().substring(2))) {
                    leftDevice = device;
                }
            }

            // Same rule for right candidates, whose names contain HWR.
            if (device.getName().contains("HWR")) {
                if ((rightDevice != null) && (rightDevice.getAddress() != null)) {
                    if ((deviceRssiMap.get(rightDevice.getAddress().toLowerCase()).intValue() == 0) ||
                            (deviceRssiMap.get(rightDevice.getAddress().toLowerCase()).intValue() < rssi)) {
                        if (rightDeviceInfo.getMac().toLowerCase().substring(2).equals(device.getAddress().toLowerCase().substring(2))) {
                            rightDevice = device;
                        }
                    }
                } else if (rightDeviceInfo.getMac().toLowerCase().substring(2).equals(device.getAddress().toLowerCase().substring(2))) {
                    rightDevice = device;
                }
            }

            // Once both sides match, the classic scan stops and message 38 starts the upgrade
            // after 1 s.
            if (checkOtaDevices()) {
                devicesMatched = true;
                stopClassicScan();
                handler.removeMessages(38);
                handler.sendEmptyMessageDelayed(38, 1000);
            }
        }
    }

    @Override
    public void onScanFinished() {
        super.onScanFinished();
        // With a side still missing, the scan is run again up to 3 more times, 4 scans in all.
        // After that, message 9 shows the error in 5 s unless message 38 cancels it first.
        if ((leftDevice == null) || (rightDevice == null)) {
            if (scanRetries < 3) {
                scanRetries++;
                handler.removeMessages(5);
                handler.sendEmptyMessage(5);
                return;
            }
            handler.removeMessages(9);
            handler.sendEmptyMessageDelayed(9, 5000);
        }
    }

    @Override
    protected void initView() {
        durationText = findViewById(R.id.duration_text);
        totalProgressBar = findViewById(R.id.totle_progress);
        totalProgressText = findViewById(R.id.totle_progress_text);
        progressInfoLayout = findViewById(R.id.progress_info_layout);
        scanningLayout = findViewById(R.id.scanning_layout);
        scanLoading = findViewById(R.id.scan_loading);
        upgradeHint = findViewById(R.id.upgrade_hint);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onBleScanStop() {
        super.onBleScanStop();
    }

    @Override
    public void onOtaScanResults(List<ScanResult> list) {
        super.onOtaScanResults(list);
        if (!destroyed) {

        }
    }

    /**
     * Returns to the main screen instead of the previous one.
     */
    @Override
    protected void exitActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onHandlerMessage(Message msg) {
        // super runs first, so base-class message handling still happens after this activity has
        // stopped its own work.
        super.onHandlerMessage(msg);
        if (destroyed || dialogShowing) {
            return;
        }
        switch (msg.what) {
            case 2:
                // Example: 125 s gives minutes 2 and seconds 5, shown as "02:05". The label
                // refreshes every 300 ms until the final timer ends or a result dialog opens.
                if (upgradeStartTime > 0) {
                    int totalSeconds = (int) ((System.currentTimeMillis() - upgradeStartTime) / 1000);
                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;
                    elapsedSeconds = totalSeconds;
                    String upgradeTime = getString(R.string.time_upgrade) + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
                    durationText.setText(upgradeTime);
                }
                if (!timedOut && !resultDialogVisible) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 300);
                    return;
                }
                return;
            case 3:
                countdown--;
                onCountdownTick();
                if (countdown >= 0) {
                    handler.removeMessages(3);
                    handler.sendEmptyMessageDelayed(3, 3000);
                    return;
                }
                return;
            case 5:
                startScan(false);
                return;
            case 6:
                // Early-failure retry for the left side, only while it has not been restarted. The
                // service stops and stage becomes 2. Message 33 is posted after 3 s only when the
                // right side is also at stage 2.
                if (leftStage <= 2) {
                    stopService(new Intent(this, LOtaService.class));
                    setLeftStage(2);
                    if (rightStage != 2) {
                        return;
                    }
                } else {
                    return;
                }
                handler.removeMessages(33);
                handler.sendEmptyMessageDelayed(33, 3000);
                return;
            case 7:
                // Right-side counterpart of message 6. It also posts message 33, and only when the
                // left side is at stage 2.
                if (rightStage <= 2) {
                    stopService(new Intent(this, ROtaService.class));
                    setRightStage(2);
                    if (leftStage != 2) {
                        return;
                    }
                } else {
                    return;
                }
                handler.removeMessages(33);
                handler.sendEmptyMessageDelayed(33, 3000);
                return;
            case 9:
                // The scan never found both devices, so the services stop and the generic upgrade
                // error opens.
                stopOtaServices();
                String errorMsg = getString(R.string.headset_upgrade_error_pls_retry_later);
                String exitText = getString(R.string.exit_upgrade);
                String reUpdate = getString(R.string.re_upgrade);
                showErrorDialog(errorMsg, exitText, reUpdate);
                return;
            case 10:
                startScan(true);
                return;
            case 18:
                startLeftOta();
                return;
            case 19:
                startRightOta();
                return;
            case 21:
                // Final timer: before 30 s have passed since both sides finished, it updates the
                // bar and ticks again in 1.5 s. After that, timedOut stops the clock and
                // showOtaOverDialog decides between failure and success.
                if (otaStartMillis > 0) {
                    if (System.currentTimeMillis() - otaStartMillis < MIN_OTA_DURATION_MS) {
                        updateProgress();
                        handler.removeMessages(21);
                        handler.sendEmptyMessageDelayed(21, 1500);
                        return;
                    }
                    timedOut = true;
                    showOtaOverDialog();
                    return;
                }
                return;
            case 33:
                // Marks the left side as restarted, then starts it after 1 s. startLeftOta keeps
                // stage 3 because it is already 2 or more.
                setLeftStage(3);
                handler.removeMessages(18);
                handler.sendEmptyMessageDelayed(18, 1000);
                break;
            case 34:
                setRightStage(3);
                handler.removeMessages(19);
                handler.sendEmptyMessageDelayed(19, 1000);
                return;
            case 35:
                // Shows the left error unless the left side is already marked failed. A
                // damaged-image failure (arg1 100) is always shown. showErrorDialog itself skips
                // the call if another error dialog is open.
                if (leftStage != 4 || msg.arg1 == 100) {
                    stopOtaServices();
                    setLeftStage(4);
                    String leftErrorMsg = msg.arg1 == 100 ? getString(R.string.bin_file_damaged) : getString(R.string.left_headset_upgrade_error_pls_retry_later);
                    String exit = getString(R.string.exit_upgrade);
                    String reUpdated = getString(R.string.re_upgrade);
                    showErrorDialog(leftErrorMsg, exit, reUpdated);
                    leftVerificationFailed = false;
                    return;
                }
                return;
            case 36:
                // Right-side counterpart of message 35.
                if (rightStage != 4 || msg.arg1 == 100) {
                    stopOtaServices();
                    setRightStage(4);
                    String rightErrorMsg = msg.arg1 == 100 ? getString(R.string.bin_file_damaged) : getString(R.string.right_headset_upgrade_error_pls_retry_later);
                    String exit = getString(R.string.exit_upgrade);
                    String reUpdated = getString(R.string.re_upgrade);
                    showErrorDialog(rightErrorMsg, exit, reUpdated);
                    rightVerificationFailed = false;
                    return;
                }
                return;
            case 38:
                // Both devices are matched. This cancels the pending scan error, shows the
                // progress layout, starts the clock only the first time, and starts both sides
                // after 1 s.
                handler.removeMessages(9);
                showUpgradingLayout();
                if (upgradeStartTime == 0) {
                    upgradeStartTime = System.currentTimeMillis();
                }
                handler.sendEmptyMessage(2);
                handler.removeMessages(18);
                handler.sendEmptyMessageDelayed(18, 1000);
                handler.removeMessages(19);
                handler.sendEmptyMessageDelayed(19, 1000);
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.info("OtaUpgradeActivity=============onCreate");
        // Keeps the screen on. The overridden setContentView also acquires the wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ota_upgrade);
        readDeviceInfoExtras();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.pro");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.pro");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.failed");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.failed");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.over");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.over");
        // The receiver is registered before any service can start, so no early broadcast is
        // missed.
        broadcastManager.registerReceiver(otaReceiver, intentFilter);
        startScanAnimation();
        // Scanning begins only when both images pass verification. Otherwise the damaged-image
        // dialog is already showing.
        if (verifyBinFiles()) {
            handler.removeMessages(5);
            handler.sendEmptyMessage(5);
        }

    }

    @Override
    protected void onDestroy() {
        // Stops both services before unregistering the receiver, then releases the wake lock.
        stopOtaServices();
        broadcastManager.unregisterReceiver(otaReceiver);
        setScreenWakeLock(getApplicationContext(), false);
        Logger.info("OtaUpgradeActivity=============onDestroy");
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On returning to the screen while the final timer runs, message 21 is handled at once so
        // the time-based progress catches up.
        if (otaStartMillis > 0) {
            handler.removeMessages(21);
            handler.sendEmptyMessage(21);
        }
    }

    @Override
    public void setContentView(int layoutId) {
        // Acquires the wake lock right after the layout is set.
        super.setContentView(layoutId);
        setScreenWakeLock(getApplicationContext(), true);
    }


}
