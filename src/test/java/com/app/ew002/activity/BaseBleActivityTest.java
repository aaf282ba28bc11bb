/*
 * Starts three BaseBleActivity subclasses against a real BleService and checks that each binds to
 * it, and that one local exit broadcast finishes all of them and makes the service stop itself.
 */
package com.app.ew002.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.bluetooth.util.TrackerPrefs;
import com.app.ew002.services.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseBleActivityTest {

    @Test
    public void activitiesBindBleServiceAndAllEndOnExit() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the cached preferences, then marks consent given for version 1 so MainActivity
        // starts without its consent dialog, as MainActivityTest shows.
        ReflectionHelpers.setStaticField(TrackerPrefs.class, "prefs", null);
        TrackerPrefs.setNotificationPermissionAgreed(app, true);
        TrackerPrefs.setAppVersionCode(app, 1);
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // Routes bindService calls for BleService to the binder of the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));

        BaseBleActivity[] activities = {
                Robolectric.buildActivity(MainActivity.class).setup().get(),
                Robolectric.buildActivity(AboutActivity.class).setup().get(),
                Robolectric.buildActivity(SettingActivity.class).setup().get()};
        // Runs queued main-looper work so every bind has been made before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // One connection per activity: each of the three binds once.
        assertEquals(activities.length, shadowOf(app).getBoundServiceConnections().size());

        // The exit action goes through LocalBroadcastManager, so only receivers registered there
        // hear it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.onemore.app.smartheadset.android.System.exit"));
        shadowOf(Looper.getMainLooper()).idle();
        for (BaseBleActivity activity : activities) {
            assertTrue(activity.isFinishing());
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
