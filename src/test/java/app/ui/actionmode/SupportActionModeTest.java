/*
 * Builds a SupportActionMode on a real ActionBarContextView and checks that titles go to the bar
 * and that menu clicks and finish reach the ActionMode.Callback.
 */
package app.ui.actionmode;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ActionBarContextView;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.huawei.cmh1c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SupportActionModeTest {

    @Test
    public void barShowsTitlesAndCallbackHearsItemsAndOneFinish() {
        // Wrapping the application in the app theme gives the bar the theme attributes it reads
        // when it is built.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ActionBarContextView bar = new ActionBarContextView(context);
        final List<String> calls = new ArrayList<>();
        SupportActionMode mode = new SupportActionMode(context, bar, new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                calls.add("item " + item.getItemId());
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
                calls.add("finish");
            }
        }, false);
        mode.setTitle("title");
        mode.setSubtitle("subtitle");
        // The setters forward their text to the bar, which is where it is read back.
        assertEquals("title", bar.getTitle());
        assertEquals("subtitle", bar.getSubtitle());
        mode.getMenu().add(0, 5, 0, "item");
        // Performing item 5 through the mode's own menu routes the click to onActionItemClicked
        // with that id, and the callback's true result is returned.
        assertTrue(mode.getMenu().performIdentifierAction(5, 0));
        mode.finish();
        // A second finish must not call onDestroyActionMode again, so "finish" appears once in the
        // list.
        mode.finish();
        assertEquals(Arrays.asList("item 5", "finish"), calls);
    }
}
