/*
 * Scans for a pair of headset earbuds over BLE, pairs them from their advertisement data, and then
 * either shows their firmware version or leads the user into an upgrade. Scan results flow from
 * onScanResults through filterScanResults into scanResultMap. While scanning, handler message 15
 * runs pairHeadsetDevices every 5 seconds; it matches an isStatusOk result with another result on
 * the same non-negative pair id. A match stops the BLE scan and posts message 37, which runs
 * checkFirmwareVersion. That check goes through checkBatteryAndRssi before choosing between
 * showVersion and the upgrade dialog chain. Message 32 restarts scanning with an emptied map.
 */
package com.app.ew002.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.bluetooth.model.ScanResultParser;
import app.bluetooth.util.ByValueDescComparator;
import app.bluetooth.util.ByteUtil;
import app.bluetooth.util.HexUtils;
import app.bluetooth.util.Logger;

import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.DeviceResetDialog;
import com.app.ew002.views.EnterOtaDialog;
import com.app.ew002.views.ScanProgressDialog;

import com.huawei.cmh1c.R;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ScanBTDeviceActivity extends BaseBleActivity
{

    private View scanningLayout;
    private View rescanLayout;
    private Button startScanButton;
    private ImageView scanLoading;
    private TextView latestVersionText;
    private View connectingDeviceText;

    /**
     * Keyed by lowercase device address, so repeated advertisements from one device replace its
     * earlier entry. pairHeadsetDevices empties it on every pass.
     */
    private final Map<String, ScanResult> scanResultMap = new HashMap<>();

    /**
     * Once true, scan results are ignored and pairHeadsetDevices and checkFirmwareVersion return
     * true at once, so the version is shown only one time.
     */
    private boolean versionShown = false;
    /**
     * Follows the BLE scan start and stop callbacks; message 15 uses it to choose between polling
     * again and ending the search.
     */
    private boolean isScanning = false;
    private boolean isPaired = false;
    /**
     * Orders the collected results before pairing, so results earlier in that order get the first
     * chance to match.
     */
    private final ByValueDescComparator deviceComparator = new ByValueDescComparator();

    /**
     * leftDevice holds the parsed result whose isStatusOk was true and rightDevice its partner
     * with the same pair id; both are handed to the OTA screen.
     */
    private ScanResultParser leftDevice, rightDevice;
    private ScanProgressDialog scanProgressDialog;

    private View permissionReasonLayout;
    private View gotItButton;

    /**
     * Counts searches that ended without a pair. Values 0 and 1 show only the rescan state and
     * then increment; at 2 it resets to 0 and also opens the reset dialog.
     */
    private int retryCount = 0;

    // 是否是升级失败重试
    private boolean isOtaRetry = false;

    private GifImageView lightImage;
    private GifDrawable lightGif;
    private GifDrawable rescanGif;

    private EnterOtaDialog otaConfirmDialog;

    /**
     * Returns true when either device is missing, because success starts true and only the paired
     * branch can clear it.
     */
    private boolean checkBatteryAndRssi() {
        if(destroyed){
            return false;
        }

        boolean success = true;

        String text = null;

        boolean retry = false;
        if(leftDevice != null && rightDevice != null){
            // 电量小于30%，不能升级；信号强度小于-60db，不能升级
            if(leftDevice.getLevel() < 30 || rightDevice.getLevel() < 30){
                success = false;
                // For example, levels 20 and 80 show the low-battery dialog, while levels 0 and 80
                // are taken as bad data and restart scanning silently one second later.
                if(leftDevice.getLevel() > 0 && rightDevice.getLevel() > 0){
                    text = getString(R.string.headset_battery_low);
                    retry = true;
                }else{
                    // 电量获取到0，是异常数据
                    scanResultMap.clear();
                    leftDevice = null;
                    rightDevice = null;
                    isPaired = false;

                    // Removing first leaves a single pending restart even if this runs repeatedly.
                    handler.removeMessages(32);
                    handler.sendEmptyMessageDelayed(32, 1000L);

                    return false;
                }
            }else if(leftDevice.getRssi() < -60 || rightDevice.getRssi() < -60){
                text = getString(R.string.headset_rssi_low);
                success = false;
                retry = false;
            }
        }

        // The zero-level path has already returned, so a dialog appears only for real low battery
        // or weak signal.
        if(!success && !ByteUtil.isEmpty(text)){
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.configure(text, getString(R.string.rescan), getString(R.string.cancel_upgrade));
            // When the battery is low, only the cancel choice remains, and it closes the screen; a
            // weak signal keeps the rescan choice.
            if(retry){
                confirmDialog.hideConfirmButton();
            }
            confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    // 重新搜索
                    scanResultMap.clear();
                    leftDevice = null;
                    rightDevice = null;
                    isPaired = false;

                    handler.removeMessages(32);
                    handler.sendEmptyMessage(32);
                }

                @Override
                public void cancel() {
                    // 退出升级页面
                    finish();
                }

            });

            confirmDialog.show();
        }

        return success;
    }

    /**
     * Posting message 32 instead of scanning directly lets the handler clear old results first;
     * removing any queued copy avoids a double restart.
     */
    private void startScan(){
        handler.removeMessages(32);
        handler.sendEmptyMessage(32);
    }

    /**
     * Returns false while either device is missing or the battery and signal check fails, and true
     * once a decision was made.
     */
    private boolean checkFirmwareVersion() {
        if(versionShown){
            return true;
        }

        if(leftDevice != null && rightDevice != null){
            if(!checkBatteryAndRssi()){
                return false;
            }

            // The lower of the two versions decides. Left 140 and right 130 give 130, which is
            // below 135, so scanning stops and the upgrade dialog opens.
            int firmwareVersion = leftDevice.getVersion();
            if(firmwareVersion > rightDevice.getVersion()){
                firmwareVersion =  rightDevice.getVersion();
            }

            if(firmwareVersion >= 135){
                versionShown = true;
                showVersion(firmwareVersion);
            }else{
                versionShown = false;
                stopBleScan();
                stopClassicScan();

                showUpgradeDialog(firmwareVersion);
            }

            return true;
        }

        return false;
    }

    /**
     * Skips null results and results without a scan record. Each record is turned into a hex
     * string, two characters per byte, before the marker test.
     */
    private void filterScanResults(List<ScanResult> scanResults) {
        if(scanResults == null){
            return;
        }

        for(int i=0; i<scanResults.size(); i++){
            if(scanResults.get(i) == null || scanResults.get(i).getScanRecord() == null){
                continue;
            }

            String recordString = HexUtils.toHex(scanResults.get(i).getScanRecord().getBytes());

            boolean hasMarker = false;
            if(recordString.contains("86855354")){
                // The marker counts only when it sits at hex characters 12 to 19, which are record
                // bytes 6 to 9. A match anywhere else in the record leaves hasMarker false.
                String temp = recordString.substring(12, 20);
                if(temp.equals("86855354")){
                    hasMarker = true;
                }
            }else if(recordString.contains("86855354")){
                String temp = recordString.substring(12, 20);
                if(temp.equals("86855354")){
                    hasMarker = true;
                }
            }

            if(hasMarker){
                // Only marked results are kept; a later result for the same address overwrites the
                // earlier one.
                scanResultMap.put(scanResults.get(i).getDevice().getAddress().toLowerCase(), scanResults.get(i));
            }
        }
    }

    /**
     * Returns true at once when the version is shown or a pair is already held, and false when
     * nothing matched.
     */
    private boolean pairHeadsetDevices() {
        if(destroyed){
            return false;
        }

        if(versionShown){
            return true;
        }

        if(isPaired){
            return isPaired;
        }

        List<ScanResultParser> paired = new ArrayList<>();
        List<ScanResultParser> unpaired = new ArrayList<>();

        Logger.info("pairHeadset -------------------------scanResultMap.size = " + scanResultMap.size());
        // Taking a copy and clearing the map means each pass only sees results gathered since the
        // previous pass.
        List<ScanResult> values = new ArrayList<>(scanResultMap.values());
        scanResultMap.clear();
        Collections.sort(values, deviceComparator);

        for(int i=0; i<values.size(); i++){
            if(matchesFilter(values.get(i))){
                ScanResultParser scanResultParser = new ScanResultParser();

                scanResultParser.parseScanResult(values.get(i));
                if(scanResultParser.isStatusOk()){
                    paired.add(scanResultParser);
                }else{
                    unpaired.add(scanResultParser);
                }
            }
        }

        // Cleared before matching, so a pass that finds no pair leaves both unset for
        // checkBatteryAndRssi and checkFirmwareVersion.
        leftDevice = null;
        rightDevice = null;
        if(paired.size() > 0 && unpaired.size() > 0){
            for(int i=0; i<paired.size(); i++){
                for(int j=0; j<unpaired.size(); j++){
                    // A negative pair id never matches, and the first match in sorted order ends
                    // both loops.
                    if(paired.get(i).getPairId() == unpaired.get(j).getPairId() && paired.get(i).getPairId() >= 0){
                        // 配对成功
                        leftDevice = paired.get(i);
                        rightDevice = unpaired.get(j);

                        isPaired = true;

                        break;
                    }
                }

                if(isPaired){
                    break;
                }
            }
        }


        // On success, polling stops and the version check runs one second later through message
        // 37.
        if(isPaired){
            handler.removeMessages(15);

            stopBleScan();

            handler.removeMessages(37);
            handler.sendEmptyMessageDelayed(37, 1000);
        }

        return isPaired;
    }

    private void showRescanDialog(){
        DeviceResetDialog dialog = new DeviceResetDialog(this);
        dialog.show();
    }

    /**
     * On confirm, the OTA screen gets whichever devices are set; this screen then finishes in both
     * branches.
     */
    private void showOtaConfirmDialog(){
        otaConfirmDialog = new EnterOtaDialog(this);
        otaConfirmDialog.setListener(new EnterOtaDialog.OtaListener() {
            @Override
            public void onConfirm() {

                Intent otaIntent = new Intent(ScanBTDeviceActivity.this, OtaUpgradeActivity.class);

                // 记录设备
                if(rightDevice != null){
                    otaIntent.putExtra("device_right_info", rightDevice);
                }
                if(leftDevice != null){
                    otaIntent.putExtra("device_left_info", leftDevice);
                }
                startActivity(otaIntent);

                finish();

            }

            @Override
            public void cancel() {
                finish();
            }
        });
        otaConfirmDialog.show();
    }

    /**
     * Hides the scan button and connecting text and swaps the animated light for a still image
     * before showing the version.
     */
    private void showVersion(int firmwareVersion){
        if(startScanButton != null && startScanButton.getVisibility() != View.GONE){
            startScanButton.setVisibility(View.GONE);
        }
        if(connectingDeviceText != null && connectingDeviceText.getVisibility() != View.GONE){
            connectingDeviceText.setVisibility(View.GONE);
        }

        if(lightGif != null){
            lightGif.stop();
        }

        if(lightImage != null){
            lightImage.setImageDrawable(getDrawable(R.drawable.light_img));
        }

        int major = firmwareVersion / 1000;
        int minor = firmwareVersion % 1000;
        String version = "1.0." + major + "." + minor;


        // The text is only set when the view is not already visible.
        if(latestVersionText != null && latestVersionText.getVisibility() != View.VISIBLE){
            latestVersionText.setText(String.format(getString(R.string.update_status_no), version));
            latestVersionText.setVisibility(View.VISIBLE);
        }

        // Message 40 hides the version text after 5 seconds; removing first restarts that timer.
        handler.removeMessages(40);
        handler.sendEmptyMessageDelayed(40, 5000);



    }

    /**
     * Switches the screen to the idle layout with a rescan button and stops the scanning
     * animations.
     */
    private void showRescanState(){
        if(scanningLayout != null && scanningLayout.getVisibility() != View.GONE){
            scanningLayout.setVisibility(View.GONE);
        }

        if(rescanLayout != null && rescanLayout.getVisibility() != View.VISIBLE){
            rescanLayout.setVisibility(View.VISIBLE);
        }

        if(startScanButton != null && startScanButton.getVisibility() != View.VISIBLE){
            startScanButton.setVisibility(View.VISIBLE);
        }


        // The label is set on every call, even when the button was already visible.
        if(startScanButton != null){
            startScanButton.setText(getResources().getString(R.string.rescan_device));
        }

        if(connectingDeviceText != null && connectingDeviceText.getVisibility() != View.GONE){
            connectingDeviceText.setVisibility(View.GONE);
        }

        stopLoadingAnimation();
        stopLightGif();
        startRescanGif();

    }

    /**
     * Switches to the scanning layout, hides the button and starts the spinner and light
     * animation.
     */
    private void showConnectingState(){
        if(scanningLayout != null && scanningLayout.getVisibility() != View.VISIBLE){
            scanningLayout.setVisibility(View.VISIBLE);
        }

        if(rescanLayout != null && rescanLayout.getVisibility() != View.GONE){
            rescanLayout.setVisibility(View.GONE);
        }

        if(startScanButton != null && startScanButton.getVisibility() != View.GONE){
            startScanButton.setVisibility(View.GONE);
        }


        if(connectingDeviceText != null && connectingDeviceText.getVisibility() != View.VISIBLE){
            connectingDeviceText.setVisibility(View.VISIBLE);
        }

        // The label is set even though the button has just been hidden.
        if(startScanButton != null){
            startScanButton.setText(getResources().getString(R.string.connecting_device));
        }

        // 开光动画
        startLoadingAnimation();
        startLightGif();

        stopRescanGif();
    }

    private RotateAnimation rotateAnimation;
    /**
     * Builds the animation once and reuses it: a full turn about the view's center each second, at
     * a constant speed, repeating without end. scanLoading must already be set by initView.
     */
    private void startLoadingAnimation(){
        if(rotateAnimation == null){
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            // 无限循环
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            rotateAnimation.setInterpolator(linearInterpolator);
        }

        scanLoading.startAnimation(rotateAnimation);
    }

    /**
     * The isRunning check avoids restarting a GIF that is already playing.
     */
    private void startLightGif(){
        if(lightGif != null && !lightGif.isRunning()){
            lightGif.start();
        }
    }

    private void startRescanGif(){
        if(rescanGif != null && !rescanGif.isRunning()){
            rescanGif.start();
        }
    }

    /**
     * The lowest firmware version is passed to the dialog's setLevel. Confirm leads on to the OTA
     * confirmation and cancel closes this screen.
     */
    private void showUpgradeDialog(int firmwareVersion) {
        scanProgressDialog = new ScanProgressDialog(this);
        scanProgressDialog.setLevel(firmwareVersion);
        scanProgressDialog.setListener(new ScanProgressDialog.ScanProgressListener() {
            @Override
            public void onConfirm() {
                // 提醒升级
                showOtaConfirmDialog();
            }

            @Override
            public void cancel() {
                // 退出升级页面
                finish();
            }
        });
        scanProgressDialog.show();

    }

    private void stopLightGif(){
        if(lightGif != null && lightGif.isRunning()){
            lightGif.stop();
        }
    }

    private void stopRescanGif(){
        if(rescanGif != null && rescanGif.isRunning()){
            rescanGif.stop();
        }
    }

    /**
     * Safe to call before the animation exists, since it is only created by startLoadingAnimation.
     */
    private void stopLoadingAnimation(){
        if(rotateAnimation != null){
            rotateAnimation.cancel();
        }
    }

    /**
     * Shows an explanation panel first; the permission request itself waits for the got-it click.
     */
    @Override
    protected void requestLocationPermission(boolean isBleScan) {
        permissionReasonLayout.setVisibility(View.VISIBLE);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionReasonLayout.setVisibility(View.GONE);

                // The scan kind is passed on unchanged once the explanation is dismissed.
                askLocationPermission(isBleScan);
            }
        });
    }

    /**
     * A GIF that fails to load stays null, and every later GIF start or stop checks for null, so
     * animations are simply skipped.
     */
    @Override
    protected void initView() {
        scanningLayout = findViewById(R.id.scanning_layout);
        rescanLayout = findViewById(R.id.rescan_layout);
        startScanButton = findViewById(R.id.start_scan_btn);
        scanLoading = findViewById(R.id.scan_loading);
        latestVersionText = findViewById(R.id.latest_version);
        connectingDeviceText = findViewById(R.id.connecting_device_text);

        permissionReasonLayout = findViewById(R.id.permission_reason_layout);
        gotItButton = findViewById(R.id.got_it_btn);
        permissionReasonLayout.setVisibility(View.GONE);

        lightImage = findViewById(R.id.light_image);
        try {
            lightGif = new GifDrawable(getResources(), R.drawable.light);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(lightGif != null){
            lightImage.setImageDrawable(lightGif);
            // A loop count of 1000 keeps the light GIF repeating while a search runs.
            lightGif.setLoopCount(1000);
        }

        GifImageView rescanImage = findViewById(R.id.rescan_GifImageView);
        try {
            rescanGif = new GifDrawable(getResources(), R.drawable.img9);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(rescanGif != null){
            rescanImage.setImageDrawable(rescanGif);
            rescanGif.setLoopCount(1000);
        }



    }

    /**
     * Ignores every message once the activity is destroyed; the base class sees each message
     * first.
     */
    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        if(destroyed){
            return;
        }

        switch(msg.what){
            case 15:
                // 搜索设备
                pairHeadsetDevices();

                // While scanning without a pair, try pairing again in 5 seconds.
                if(!isPaired && isScanning){
                    //继续搜索
                    handler.removeMessages(15);
                    handler.sendEmptyMessageDelayed(15, 5000L);
                }else if(!isScanning && !isPaired){
                    // 搜索结束

                    if(retryCount < 2){
                        // 提醒重新搜索
                        retryCount++;

                        showRescanState();
                    }else{
                        // 弹出重启窗口
                        retryCount = 0;

                        showRescanState();

                        showRescanDialog();
                    }
                }

                break;
            case 32:
                // Old results are dropped before the inherited scan starts, so pairing only sees
                // fresh advertisements.
                scanResultMap.clear();
                startScan(true);

                break;
            case 37:
                // Runs one second after a successful pair, giving the stopped scan time to settle
                // before the check.
                checkFirmwareVersion();

                break;
            case 39:
                break;
            case 40:
                // Posted by showVersion to hide the version text again.
                if(latestVersionText != null && latestVersionText.getVisibility() != View.GONE){
                    latestVersionText.setVisibility(View.GONE);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info("ScanBTDeviceActivity=============onCreate");
        Intent intent = getIntent();
        // The extra defaults to the field's current value, false, when absent.
        isOtaRetry = intent.getBooleanExtra("is_ota_retry", isOtaRetry);
        setContentView(R.layout.activity_scan_bt_device);

        // A retry after a failed upgrade skips the automatic scan and shows the reset dialog with
        // the rescan button instead.
        if(!isOtaRetry) {
            startScan();
        }else{
            showRescanDialog();
            showRescanState();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("ScanBTDeviceActivity=============onDestroy");
        super.onDestroy();
    }

    @Override
    protected void initData() {
        // The scan button always restarts scanning through message 32.
        startScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        // 返回
        View backButton = findViewById(R.id.back_btn);
        // Back stops the BLE scan before closing the screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBleScan();
                finish();
            }
        });
    }

    @Override
    public void onScanResults(List<ScanResult> scanResults) {
        super.onScanResults(scanResults);

        if(destroyed){
            return;
        }

        if(scanResults == null){
            return;
        }

        // After the version is shown, later advertisements are ignored.
        if(versionShown){
            return;
        }

        // Clears isPaired when a pair is missing or reports a level of 0 or less, so
        // pairHeadsetDevices will try again instead of returning early.
        if(leftDevice == null || rightDevice == null ||
                leftDevice.getLevel() <= 0 || rightDevice.getLevel() <= 0){
            isPaired = false;
        }

        filterScanResults(scanResults);

    }

    @Override
    public void onBleScanStart() {
        super.onBleScanStart();

        Logger.info("onBleScanStart====================================");

        // A first pairing attempt is scheduled 5 seconds after the scan starts.
        isScanning = true;

        showConnectingState();

        handler.removeMessages(15);
        handler.sendEmptyMessageDelayed(15, 5000);
    }

    @Override
    public void onBleScanStop() {
        super.onBleScanStop();

        Logger.info("onBleScanStop====================================");

        isScanning = false;

        // Without a pair, message 15 is sent at once; isScanning is now false, so it takes the
        // search-ended branch and shows the rescan state.
        if(!isPaired){
            // 没有配对成功，提醒搜索完成
            handler.removeMessages(15);
            handler.sendEmptyMessage(15);
        }
    }
}
