/*
 * Round-trips TrackerPrefs values through the "TRACKER_PREF" preferences: byte arrays kept per
 * side for left and right, and serial numbers kept per device address.
 */
package app.bluetooth.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrackerPrefsTest {

    @Test
    public void valuesRoundTripPerSideAndAddress() {
        // Clears the cached preferences instance so it is fetched again from this test's
        // application context instead of being kept from an earlier test.
        ReflectionHelpers.setStaticField(TrackerPrefs.class, "prefs", null);
        Context context = RuntimeEnvironment.getApplication();
        // The arrays differ in length and hold a negative byte and a zero, so the stored form must
        // keep all of them exactly.
        byte[] left = {0x01, (byte) 0xFE, 0x00};
        byte[] right = {0x7F, 0x10};
        TrackerPrefs.setBinShaLeft(context, left);
        TrackerPrefs.setBinShaRight(context, right);
        // Left and right values are crossed between the two setters, so a mix-up between the two
        // sides' keys would show in the checks below.
        TrackerPrefs.setRandomCodeLeft(context, right);
        TrackerPrefs.setRandomCodeRight(context, left);
        assertArrayEquals(left, TrackerPrefs.getBinShaLeft(context));
        assertArrayEquals(right, TrackerPrefs.getBinShaRight(context));
        assertArrayEquals(right, TrackerPrefs.getRandomCodeLeft(context));
        assertArrayEquals(left, TrackerPrefs.getRandomCodeRight(context));
        // Storing null clears a value: its getter then returns null while the other side's value
        // stays.
        TrackerPrefs.setBinShaLeft(context, null);
        TrackerPrefs.setRandomCodeRight(context, null);
        assertNull(TrackerPrefs.getBinShaLeft(context));
        assertNull(TrackerPrefs.getRandomCodeRight(context));
        assertArrayEquals(right, TrackerPrefs.getBinShaRight(context));

        TrackerPrefs.saveSnForAddress(context, "00:11:22:33:44:55", "SN1");
        TrackerPrefs.saveSnForAddress(context, "00:11:22:33:44:66", "SN2");
        // Saving a null serial leaves the earlier "SN1" in place.
        TrackerPrefs.saveSnForAddress(context, "00:11:22:33:44:55", null);
        assertEquals("SN1", TrackerPrefs.getSnByAddress(context, "00:11:22:33:44:55"));
        assertEquals("SN2", TrackerPrefs.getSnByAddress(context, "00:11:22:33:44:66"));
        // An address with no saved serial, or a null address, gives null.
        assertNull(TrackerPrefs.getSnByAddress(context, "00:11:22:33:44:77"));
        assertNull(TrackerPrefs.getSnByAddress(context, null));
        // Every stored key must consist of word characters only, so addresses with colons are not
        // used raw as keys.
        for (String key : context.getSharedPreferences("TRACKER_PREF", Context.MODE_PRIVATE).getAll().keySet()) {
            assertTrue(key, key.matches("\\w+"));
        }
    }
}
