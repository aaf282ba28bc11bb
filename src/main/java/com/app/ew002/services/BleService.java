/*
 * A started service that does no work of its own. It only waits for a local exit broadcast and
 * then stops itself. onCreate registers that receiver with LocalBroadcastManager and onDestroy
 * unregisters it, so the receiver lives exactly as long as the service. onBind hands back a binder
 * with no methods.
 */
package com.app.ew002.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import app.bluetooth.util.Logger;

public class BleService extends Service {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    /* 接收广播并停止服务 */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelfService();
        }
    };

    private void stopSelfService() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.onemore.app.smartheadset.android.System.exit"));
    }

    @Override
    public void onDestroy() {
        Logger.info("BleService -------------- onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, even though it
        // has nothing to redeliver.
        return START_STICKY;
    }
}
