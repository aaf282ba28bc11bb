/*
 * Checks MainActivity's start-up consent flow and what it offers once a headset connects. On first
 * start, or after the stored app version code changes, it shows a PermissionConfirmDialog and
 * keeps the update and book buttons disabled until the user confirms. Once a headset links, the
 * more menu shows a settings entry: for another model it leads to an upgrade prompt that opens the
 * scanner in BLE update mode, while the expected model opens SettingActivity for its assistant
 * side and has its serial saved and reported.
 */
package com.app.ew002.activity;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.bluetooth.util.TrackerPrefs;
import b.c.a.a2.a_2;
import com.app.ew002.views.PermissionConfirmDialog;
import com.huawei.cmh1c.R;
import standin.Earbuds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One application instance serves both the preference checks and the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets the cached preferences and the static fields of a_2 so each test starts with no
        // consent, no settings and no recorded events.
        ReflectionHelpers.setStaticField(TrackerPrefs.class, "prefs", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        a_2.settings = null;
        a_2.events.clear();
    }

    @Test
    public void consentOnFirstStartAndAfterVersionChange() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A fresh start with nothing stored shows the dialog and leaves the update button
        // disabled.
        assertTrue(dialog instanceof PermissionConfirmDialog && dialog.isShowing());
        assertFalse(activity.findViewById(R.id.ota_ble_btn).isEnabled());

        // Ticking the checkbox stores the serial-submission agreement at once, before confirm is
        // pressed.
        dialog.findViewById(R.id.checkBox).performClick();
        assertTrue(TrackerPrefs.isSubmitSnAgreed(app));
        TextView links = dialog.findViewById(R.id.user_agreement);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        spans[0].onClick(links);
        assertEquals(UserAgreementActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        spans[2].onClick(links);
        assertEquals(StatementOfPrivacyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Confirming stores the agreement and version code 1, enables both buttons and fills
        // a_2.settings.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertTrue(TrackerPrefs.isNotificationPermissionAgreed(app));
        assertEquals(1, TrackerPrefs.getAppVersionCode(app));
        assertTrue(activity.findViewById(R.id.ota_ble_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.book_btn).isEnabled());
        assertNotNull(a_2.settings);

        // With the same version code and agreement no new dialog is shown, so the latest dialog is
        // still the first one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // A stored version code that differs from the current one shows the dialog again and
        // clears the earlier agreement.
        TrackerPrefs.setAppVersionCode(app, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(TrackerPrefs.isNotificationPermissionAgreed(app));

        // A store error ends the update check as well.
        assertFalse(activity.findViewById(R.id.book_btn).isEnabled());
        // The callback field is invoked directly with error code 1; afterwards both buttons must
        // be enabled.
        activity.updateCallback.onUpdateStoreError(1);
        assertTrue(activity.findViewById(R.id.ota_ble_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.book_btn).isEnabled());
    }

    @Test
    public void headsetLinkGivesSettingsForItsSide() throws Exception {
        // Consent and serial submission are granted in advance, so no dialog appears and serials
        // may be submitted.
        TrackerPrefs.setNotificationPermissionAgreed(app, true);
        TrackerPrefs.setAppVersionCode(app, 1);
        TrackerPrefs.setSubmitSnAgreed(app, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = activity.findViewById(R.id.more_btn);
        more.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View settings = popup.getContentView().findViewById(R.id.btn_setting);
        // With no headset linked the settings entry in the popup stays hidden.
        assertEquals(View.GONE, settings.getVisibility());
        popup.getContentView().findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Another model: the serial is not submitted and the side stays unknown.
        Earbuds other = earbuds("00:11:22:33:44:01", "other");
        other.connect(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs posted work, then advances the main looper clock by one second so delayed tasks run
        // as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long deadline = System.currentTimeMillis() + 5000;
        // Each round clicks more again to refresh the popup, until settings shows and the headset
        // has received a frame, or 5 seconds pass.
        do {
            Thread.sleep(10);
            more.performClick();
        } while ((settings.getVisibility() != View.VISIBLE || other.frames.isEmpty()) && System.currentTimeMillis() < deadline);
        // Exactly one frame reaches a headset of another model.
        assertEquals(1, other.frames.size());
        settings.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.version_low_please_upgrade), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // The upgrade prompt is placed at the bottom of the window.
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        dialog.findViewById(R.id.confirm_btn).performClick();
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanBTDeviceActivity.class.getName(), scan.getComponent().getClassName());
        // The scan screen is opened in BLE update mode through the "is_ble_ota" extra.
        assertTrue(scan.getBooleanExtra("is_ble_ota", false));

        Earbuds earbuds = earbuds("00:11:22:33:44:02", "");
        earbuds.connect(activity);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deadline = System.currentTimeMillis() + 5000;
        // Idles the looper each round so work posted from the link thread runs on the main thread
        // and can show the entry.
        while (settings.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settings.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Opens the settings page with the intent MainActivity built, so it receives the headset
        // details from it.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // assistantSide 2 is shown as the right-side string.
        assertEquals(setting.getString(R.string.voice_assistant_right),
                ((TextView) setting.findViewById(R.id.voice_assistant_side)).getText().toString());

        // Only the second headset produced an event, carrying its serial; that serial is stored
        // for its address and none for the other headset.
        assertEquals(1, a_2.events.size());
        assertEquals("SN-2", a_2.events.get(0).fields.get("device_sn"));
        assertEquals("SN-2", TrackerPrefs.getSnByAddress(app, earbuds.address));
        assertNull(TrackerPrefs.getSnByAddress(app, other.address));
    }

    /**
     * Builds an Earbuds peer whose serial is "SN-" plus the last character of the address, so
     * ":02" gives "SN-2" and ":01" gives "SN-1"; both get assistantSide 2.
     */
    private static Earbuds earbuds(String address, String model) {
        Earbuds earbuds = new Earbuds();
        earbuds.address = address;
        earbuds.serialNumber = "SN-" + address.charAt(address.length() - 1);
        earbuds.modelName = model;
        earbuds.assistantSide = 2;
        return earbuds;
    }
}
