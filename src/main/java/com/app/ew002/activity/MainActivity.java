/*
 * Runs the home screen. On first start, or after the app version changes, it asks for consent
 * before anything else, and only after consent does it check for updates and create the
 * SppHeadsetManager. A broadcast receiver follows adapter on/off and headset connection changes,
 * updates the application-wide connected flag and posts delayed handler messages 41, 42 and 43.
 * onHandlerMessage turns these into a serial query, a connect and a disconnect on the manager. The
 * Settings entry lives in a popup built on first use, so settingButton stays null until
 * showPopupMenu runs, and every place that touches it checks for that.
 */
package com.app.ew002.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.bluetooth.util.ByteUtil;
import app.bluetooth.util.Logger;
import app.bluetooth.util.NetworkUtil;
import app.bluetooth.util.SppHeadsetManager;
import app.bluetooth.util.TrackerPrefs;

import com.app.ew002.application.Ew002Application;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.PermissionConfirmDialog;
import com.huawei.cmh1c.R;
import com.huawei.updatesdk.UpdateSdkAPI;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class MainActivity extends BaseBleActivity {

    private View otaBleButton;
    private View bookButton;
    private View moreButton;
    private PopupWindow popupWindow;
    private View settingButton;
    private PermissionConfirmDialog permissionDialog;
    /**
     * Created only once consent is given, in initBluetoothCallbacks; until then it is null, which
     * is why every use checks it.
     */
    private SppHeadsetManager headsetManager;

    /**
     * Set only after registerReceiver has run, so onDestroy unregisters only when onCreate got
     * that far. An instance finished early at the brought-to-front check never registers the
     * receiver.
     */
    private boolean receiverRegistered = false;

    /**
     * Every outcome except onMarketInstallInfo ends in onUpdateInfo, which enables the OTA and
     * instruction buttons, so a failed store query still leaves them usable.
     */
    CheckUpdateCallBack updateCallback = new CheckUpdateCallBack(){
        @Override
        public void onMarketInstallInfo(Intent intent) {

        }
        @Override
        public void onMarketStoreError(int i) {
            onUpdateInfo(null);
        }
        @Override
        public void onUpdateInfo(Intent intent) {
            otaBleButton.setEnabled(true);
            bookButton.setEnabled(true);
        }
        @Override
        public void onUpdateStoreError(int i) {
            onUpdateInfo(null);
        }
    };


    /**
     * In this class the two buttons are enabled only here or by updateCallback. Without a network
     * they are enabled at once instead of waiting for an update check that cannot run.
     */
    private void checkUpdate(){
        if(!NetworkUtil.isNetworkConnected(this)){
            otaBleButton.setEnabled(true);
            bookButton.setEnabled(true);
            return;
        }

        UpdateSdkAPI.checkClientOTAUpdate(this, updateCallback, true, 0,false);
    }

    /**
     * Converts dp to pixels, adding 0.5 so the cast rounds to the nearest value: 3 dp at density
     * 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    private int dpToPx(int dips) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dips * displayMetrics.density + 0.5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightStatusBar = true;
        int flags = getIntent().getFlags();
        // When the launch intent only brought an existing task to the front, this new instance
        // finishes before it sets its layout or registers the receiver.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        Logger.info("MainActivity=============onCreate");
        setContentView(R.layout.activity_main);
        requestWakeLockPermission();

        // Runs before the receiver is registered. Until consent is given headsetManager stays
        // null, so the receiver's manager calls are skipped.
        initStartup();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Both adapter on/off changes and connection-state changes of remote devices arrive in
        // bluetoothReceiver.
        registerReceiver(bluetoothReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Shows the consent dialog when consent was never given, no version code was stored (negative
     * value) or the stored code differs from the running one. For example, stored 5 and current 6
     * resets consent to false, stores 6 and asks again. Otherwise it goes straight to the update
     * check and manager setup.
     */
    private void initStartup() {
        int storedVersionCode = TrackerPrefs.getAppVersionCode(Ew002Application.getInstance());
        int currentVersionCode = ByteUtil.getCurrentVersionCode(Ew002Application.getInstance());
        boolean agreed = TrackerPrefs.isNotificationPermissionAgreed(Ew002Application.getInstance());
        boolean isSnAgree = TrackerPrefs.isSubmitSnAgreed(Ew002Application.getInstance());
        if (!agreed || (storedVersionCode < 0) || (currentVersionCode != storedVersionCode)) {
            TrackerPrefs.setNotificationPermissionAgreed(Ew002Application.getInstance(), false);
            TrackerPrefs.setAppVersionCode(Ew002Application.getInstance(), currentVersionCode);
            permissionDialog = new PermissionConfirmDialog(this);
            // The stored serial-submission choice is handed to the dialog when it builds its
            // views.
            permissionDialog.initViews(isSnAgree);
            permissionDialog.setListener(new PermissionConfirmDialog.PermissionListener() {
                @Override
                public void onConfirm(boolean agreeSnSubmission) {
                    // Confirming records consent and then runs the same two steps as the
                    // already-agreed branch.
                    TrackerPrefs.setNotificationPermissionAgreed(Ew002Application.getInstance(), true);
                    checkUpdate();
                    initBluetoothCallbacks();
                }

                @Override
                public void onCancel(boolean agreeSnSubmission) {
                    // Declining ends the whole process, not just this screen.
                    System.exit(0);
                    finish();
                }

            });
            permissionDialog.show();
        }else{
            checkUpdate();
            initBluetoothCallbacks();
        }
    }

    /**
     * Back sends the task to the background instead of finishing, so this activity, its receiver
     * and the headset manager stay alive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with no action are ignored.
            if (ByteUtil.isEmpty(action)) {
                return;
            }

            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                Logger.info("Connection changed device Name = " + device.getName() + "  Address = " + device.getAddress());

                // Only devices with no name, or with the one name compared here, are handled; all
                // others are ignored.
                if (device.getName() == null || device.getName().equals("FreeBuds Lite")) {
                    if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                        Logger.info("BluetoothAdapter.STATE_CONNECTED");
                        // Cancels any pending connect and serial query, then schedules a new
                        // serial query for this device after 1000 ms. Several connect broadcasts
                        // within one second therefore yield a single query.
                        handler.removeMessages(42);
                        handler.removeMessages(41);
                        Message msg = new Message();
                        msg.what = 41;
                        msg.obj = device;
                        handler.sendMessageDelayed(msg, 1000);

                        // The application-wide flag is set before the visibility check below,
                        // which also needs the manager to report itself connected.
                        Ew002Application.getInstance().setHeadsetConnected(true);
                        if (headsetManager != null) {
                            headsetManager.reset();
                        }
                        // settingButton exists only after the popup has been built once.
                        if (settingButton == null) {
                            return;
                        }
                        if (Ew002Application.getInstance().isHeadsetConnected() && (headsetManager != null && headsetManager.isConnected())) {
                            settingButton.setVisibility(View.VISIBLE);
                        } else {
                            settingButton.setVisibility(View.GONE);
                        }
                    } else if (connectionState == BluetoothAdapter.STATE_DISCONNECTED) {
                        // A disconnect drops any connect that is still waiting in the handler.
                        handler.removeMessages(42);
                        Ew002Application.getInstance().setHeadsetConnected(false);

                        if (settingButton == null) {
                            return;
                        }
                        settingButton.setVisibility(View.GONE);
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_OFF changes anything here; turning the adapter off clears the
                // connected flag just as a device disconnect does.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Logger.info("BluetoothAdapter.STATE_OFF");
                    Ew002Application.getInstance().setHeadsetConnected(false);
                    if (settingButton == null) {
                        return;
                    }
                    settingButton.setVisibility(View.GONE);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    Logger.info("BluetoothAdapter.STATE_ON");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pending serial-query, connect and disconnect messages are dropped, so none of them
        // reaches the manager after it is disconnected below.
        if(handler != null){
            handler.removeMessages(43);
            handler.removeMessages(42);
            handler.removeMessages(41);
        }
        Logger.info("MainActivity=============onDestroy");
        if (headsetManager != null) {
            headsetManager.disconnect();
        }
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(bluetoothReceiver);
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void initView() {
        otaBleButton = findViewById(R.id.ota_ble_btn);
        bookButton = findViewById(R.id.book_btn);
        moreButton = findViewById(R.id.more_btn);
    }

    private void startScanActivity(boolean isBleOta) {
        Intent intent = new Intent(this, ScanBTDeviceActivity.class);
        // ScanBTDeviceActivity does not read this flag; its scan is always a BLE scan.
        intent.putExtra("is_ble_ota", isBleOta);
        startActivity(intent);
    }

    /**
     * Message 41 acts only with a device in obj; 42 passes obj to connect; 43 disconnects. Each
     * acts only once the manager exists.
     */
    @Override
    void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        if (msg != null) {
            if (msg.what == 41 && msg.obj != null) {

                if (headsetManager != null) {
                    headsetManager.getSnAndSubmit((BluetoothDevice) msg.obj);
                }
            }

            if (msg.what == 42) {
                if (headsetManager != null) {
                    headsetManager.connect((BluetoothDevice) msg.obj);
                }
            }
            if (msg.what == 43) {
                if (headsetManager != null) {
                    headsetManager.disconnect();
                }
            }
        }
    }

    private void initBluetoothCallbacks() {
        // A new manager replaces any earlier one. Its callbacks only schedule work on the handler
        // or on the UI thread.
        headsetManager = new SppHeadsetManager();
        headsetManager.setListener(new SppHeadsetManager.HeadsetListener() {
            @Override
            public void onConnectRequested(final BluetoothDevice device, int delay) {

                // Only the latest connect request survives: an earlier one still waiting is
                // removed before this one is posted with the delay the manager asked for.
                handler.removeMessages(42);

                Message msg = new Message();
                msg.what = 42;
                msg.obj = device;
                handler.sendMessageDelayed(msg, delay);
            }

            @Override
            public void onStateUpdated() {
                if (handler != null) {
                    // Each state update restarts a 10000 ms timer for message 43. The manager is
                    // therefore disconnected 10 seconds after the last update, unless
                    // onDisconnectCancelled removes the message first.
                    handler.removeMessages(43);
                    handler.sendEmptyMessageDelayed(43, 10000);
                }

                // The visibility change is posted to the UI thread, whatever thread this callback
                // comes on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (settingButton == null) {
                            return;
                        }
                        if (Ew002Application.getInstance().isHeadsetConnected() && (headsetManager != null && headsetManager.isConnected())) {
                            settingButton.setVisibility(View.VISIBLE);
                        } else {
                            settingButton.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onDisconnectCancelled() {
                if (handler != null) {
                    handler.removeMessages(43);
                }
            }
        });
    }

    /**
     * Shown when Settings is tapped but the manager reports side 0. Confirming closes the popup
     * and opens the scan screen, the same way the OTA button does.
     */
    private void showUpgradeDialog() {
        ConfirmDialog upgradeDialog = new ConfirmDialog(this);
        upgradeDialog.configure(getString(R.string.version_low_please_upgrade), getString(R.string.update_btn), getString(R.string.cancel));
        upgradeDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                startScanActivity(true);
            }

            @Override
            public void cancel() {
                // 什么也不做，用户取消升级
            }
        });
        upgradeDialog.show();
    }

    private void showPopupMenu(View anchorView) {
        // The popup and its buttons are built once and reused; this is also where settingButton is
        // first assigned.
        if (popupWindow == null) {
            View popupView = getLayoutInflater().inflate(R.layout.popup_window,null,false);
            popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Any focus change on the content view closes the popup.
            popupWindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });

            View aboutButton = popupView.findViewById(R.id.about);
            settingButton = popupView.findViewById(R.id.btn_setting);

            View.OnClickListener popupListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // About opens its screen and falls through to the dismiss at the end. Settings
                    // returns early on every path. A non-zero connected side closes the popup and
                    // opens SettingActivity, with LeftVoiceAssistant true for a positive side and
                    // false for a negative one. Side 0 shows the upgrade dialog and leaves the
                    // popup open.
                    int id = v.getId();
                    if (id == R.id.about) {
                        startActivity(new Intent(MainActivity.this, AboutActivity.class));
                    } else if (id == R.id.btn_setting) {
                        if (headsetManager != null) {
                            if (headsetManager.getConnectedSide() != 0) {
                                popupWindow.dismiss();

                                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                                intent.putExtra("LeftVoiceAssistant", headsetManager.getConnectedSide() > 0);
                                startActivity(intent);
                                return;
                            }
                            showUpgradeDialog();
                        }
                        return;
                    }
                    popupWindow.dismiss();
                }
            };

            settingButton.setOnClickListener(popupListener);
            aboutButton.setOnClickListener(popupListener);
        }

        // Visibility is recomputed on every show, because the connection state may have changed
        // while the popup was hidden. The popup then drops below the anchor, shifted left by the
        // pixel width of 100 dp.
        if (settingButton != null) {
            if (Ew002Application.getInstance().isHeadsetConnected() && (headsetManager != null && headsetManager.isConnected())) {
                settingButton.setVisibility(View.VISIBLE);
            } else {
                settingButton.setVisibility(View.GONE);
            }
        }

        // 显示PopupWindow
        popupWindow.showAsDropDown(anchorView, -dpToPx(100), 0);
    }

    @Override
    protected void initData() {
        // The OTA button opens the scan screen directly; the same screen is also reached from the
        // upgrade dialog.
        otaBleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanActivity(true);
            }
        });

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, InstructionActivity.class));
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处理按钮点击事件
                // 这里显示一个弹出菜单
                showPopupMenu(v);
            }
        });
    }
}
