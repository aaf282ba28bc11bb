/*
 * Opens the success screen with an upgrade time of 125 seconds. It checks that the time is shown
 * as minutes and seconds and that both the done and back buttons finish the screen.
 */
package com.app.ew002.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.huawei.cmh1c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeSuccessActivityTest {

    @Test
    public void showsUpgradeTimeAndFinishesOnDoneOrBack() {
        for (int button : new int[]{R.id.done_btn, R.id.back_btn}) {
            // 125 s is 2 min 5 s, so the label must end in "02:05". Each button gets a freshly
            // built activity.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeSuccessActivity.class).putExtra("ota_time", 125);
            Activity activity = Robolectric.buildActivity(UpgradeSuccessActivity.class, intent).setup().get();
            TextView time = activity.findViewById(R.id.ota_time_text);
            assertEquals(activity.getString(R.string.time_upgrade) + "02:05", time.getText().toString());
            activity.findViewById(button).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
