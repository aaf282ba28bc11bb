/*
 * Checks that the instruction screen lists the eight topics from instruction_group_array in order
 * and that each topic expands to its own content.
 */
package com.app.ew002.activity;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.huawei.cmh1c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    @Test
    public void eightTopicsEachExpandToItsOwnPage() {
        InstructionActivity activity = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.instruction_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String[] titles = activity.getResources().getStringArray(R.array.instruction_group_array);
        assertEquals(8, adapter.getGroupCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(titles[i], adapter.getGroup(i));
            // expandGroup returns true only when the group was collapsed, so every group must
            // start collapsed.
            assertTrue(list.expandGroup(i));
            assertNotNull(adapter.getChildView(i, 0, true, null, list));
            for (int j = 0; j < i; j++) {
                // assertNotSame compares identity, so each group's first child must be a different
                // object from that of every earlier group.
                assertNotSame(adapter.getChild(j, 0), adapter.getChild(i, 0));
            }
        }
    }
}
