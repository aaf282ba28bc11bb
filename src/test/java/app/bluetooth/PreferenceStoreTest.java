/*
 * Checks that PreferenceStore.getValue picks the typed getter to call on the "app_config"
 * preferences from the type of the default it is given, and returns the default when the key is
 * missing.
 */
package app.bluetooth;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void defaultTypeChoosesTheGetter() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putInt("i", 7).putFloat("f", 1.5f).putLong("l", 9L).putBoolean("b", true).putString("s", "x").commit();
        // A short or a byte default both read the int stored under "i", giving 7.
        assertEquals(7, PreferenceStore.getValue(context, "i", (short) 0));
        assertEquals(7, PreferenceStore.getValue(context, "i", (byte) 0));
        assertEquals(3, PreferenceStore.getValue(context, "none", (short) 3));
        // A double default reads the stored float 1.5f.
        assertEquals(1.5f, PreferenceStore.getValue(context, "f", 0.0));
        assertEquals(9L, PreferenceStore.getValue(context, "l", 0L));
        assertEquals(true, PreferenceStore.getValue(context, "b", false));
        assertEquals("x", PreferenceStore.getValue(context, "s", ""));
        // A default of a type with no matching getter, or a null default, yields null even though
        // "s" holds a string.
        assertNull(PreferenceStore.getValue(context, "s", new StringBuilder()));
        assertNull(PreferenceStore.getValue(context, "s", null));
    }
}
