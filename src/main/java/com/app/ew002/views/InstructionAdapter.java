/*
 * Feeds an expandable list of instruction sections. Group titles come from a string array
 * resource, and each group has exactly one child, a page view inflated once in the constructor.
 * The constructor also gives bullet, numbered and info paragraphs in those pages a hanging indent,
 * so wrapped lines line up after the marker. Child lookups map group positions 0 to 7 to fixed
 * pages and return the same prebuilt view on every call. Header views are inflated fresh on each
 * call and show an up or down arrow depending on whether the group is expanded.
 */
package com.app.ew002.views;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.cmh1c.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstructionAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final Activity activity;
    /**
     * The title at position n is shown above the page that getChild and getChildView return for
     * position n, so this array's order must match that mapping.
     */
    private final List<String> groupTitles = new ArrayList<>();
    private final View headsetPage;
    private final View bootPage;
    private final View connectPage;
    private final View callPage;
    private final View musicPage;
    private final View voicePage;
    private final View resetPage;
    private final View chargingPage;

    public InstructionAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        String[] titles = activity
                .getResources()
                .getStringArray(R.array.instruction_group_array);

        // If no array comes back, the list stays empty and the adapter reports zero groups.
        if (titles != null) {
            Collections.addAll(groupTitles, titles);
        }

        // Each page is inflated once with no parent and kept for the adapter's lifetime, so its
        // spans and view state persist across collapse and expand.
        headsetPage = inflater.inflate(R.layout.instruction_appearance, null, false);
        // The marker string is only measured for its width; it is not added to the text.
        applyHangingIndent(headsetPage.findViewById(R.id.headset_hint1), "● ");
        applyHangingIndent(headsetPage.findViewById(R.id.headset_hint2), "● ");

        bootPage = inflater.inflate(R.layout.instruction_how_to_boot, null, false);
        applyHangingIndent(bootPage.findViewById(R.id.starting_up_hint1), "ⓘ ");

        connectPage = inflater.inflate(R.layout.instruction_connect_bt, null, false);
        // Numbered items pass "1." and "2." with no trailing space, so their indent is just the
        // width of the digit and dot.
        applyHangingIndent(connectPage.findViewById(R.id.bluetooth_connect_cell_phone_content1), "1.");
        applyHangingIndent(connectPage.findViewById(R.id.bluetooth_connect_cell_phone_content2), "2.");
        applyHangingIndent(connectPage.findViewById(R.id.bluetooth_connect_cell_phone_hint), "ⓘ ");
        applyHangingIndent(connectPage.findViewById(R.id.auto_reconnect_hint), "ⓘ ");
        applyHangingIndent(connectPage.findViewById(R.id.long_distance_disconnect_and_reconnection_content1), "● ");
        applyHangingIndent(connectPage.findViewById(R.id.long_distance_disconnect_and_reconnection_content2), "● ");
        applyHangingIndent(connectPage.findViewById(R.id.long_distance_disconnect_and_reconnection_content3), "● ");
        applyHangingIndent(connectPage.findViewById(R.id.long_distance_disconnect_and_reconnection_hint), "ⓘ ");

        callPage = inflater.inflate(R.layout.instruction_call_function, null, false);
        applyHangingIndent(callPage.findViewById(R.id.call_function_hint), "ⓘ ");

        musicPage = inflater.inflate(R.layout.instruction_music_function, null, false);
        applyHangingIndent(musicPage.findViewById(R.id.music_function_content1), "● ");
        applyHangingIndent(musicPage.findViewById(R.id.music_function_content2), "● ");
        applyHangingIndent(musicPage.findViewById(R.id.music_function_hint), "ⓘ ");

        voicePage = inflater.inflate(R.layout.instruction_voice_assistant, null, false);
        applyHangingIndent(voicePage.findViewById(R.id.wake_up_the_voice_assistant_hint1), "ⓘ ");

        resetPage = inflater.inflate(R.layout.instruction_rest_factory_settings, null, false);
        applyHangingIndent(resetPage.findViewById(R.id.restore_factory_settings_content1), "1.");
        applyHangingIndent(resetPage.findViewById(R.id.restore_factory_settings_content2), "2.");

        chargingPage = inflater.inflate(R.layout.instruction_charging, null, false);
        applyHangingIndent(chargingPage.findViewById(R.id.charge_the_headset_content), "● ");
        applyHangingIndent(chargingPage.findViewById(R.id.charge_the_charging_box_content1), "● ");
        applyHangingIndent(chargingPage.findViewById(R.id.charge_the_charging_box_content2), "● ");
    }

    // Indents wrapped lines by the width of the given prefix
    private void applyHangingIndent(View view, String indent) {
        // Rebuilding from toString drops any spans the layout text carried before the single
        // margin span is added.
        SpannableString spannableString = new SpannableString(
                ((TextView) view).getText().toString()
        );
        // Measured with the target view's own paint, so its text size and typeface set the indent
        // width.
        float width = ((TextView) view).getPaint().measureText(indent);
        // Standard(0, width) leaves the first line of each paragraph flush and indents its wrapped
        // lines; for example, a marker measuring 23.7px gives an indent of 23, because the cast
        // truncates.
        LeadingMarginSpan span = new LeadingMarginSpan.Standard(0, (int) width);
        // The span covers the whole string, so every paragraph in the view gets the same hanging
        // indent.
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) view).setText(spannableString);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Same mapping as getChildView; positions outside 0 to 7 fall through to null.
        if (groupPosition == 0){
            return headsetPage;
        } else if (groupPosition == 1){
            return bootPage;
        } else if (groupPosition == 2){
            return connectPage;
        } else if (groupPosition == 3){
            return callPage;
        } else if (groupPosition == 4){
            return musicPage;
        } else if (groupPosition == 5){
            return voicePage;
        } else if (groupPosition == 6){
            return resetPage;
        } else if (groupPosition == 7){
            return chargingPage;
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0 in practice, since every group reports one child.
        return childPosition;
    }

    /**
     * convertView is ignored: the list always gets the single instance built in the constructor
     * for that group.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (groupPosition == 0){
            return headsetPage;
        } else if (groupPosition == 1){
            return bootPage;
        } else if (groupPosition == 2){
            return connectPage;
        } else if (groupPosition == 3){
            return callPage;
        } else if (groupPosition == 4){
            return musicPage;
        } else if (groupPosition == 5){
            return voicePage;
        } else if (groupPosition == 6){
            return resetPage;
        } else if (groupPosition == 7){
            return chargingPage;
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One page per group; the page holds all of that section's content.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Throws for a position past the loaded titles, like any List index.
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String title = groupTitles.get(groupPosition);

        // A new header view is inflated on every call, without reusing convertView, so the arrow
        // and divider are set from scratch each time.
        View view = inflater.inflate(R.layout.item_instruction_group, parent, false);
        if (isExpanded){
            ((ImageView) view.findViewById(R.id.item_icon)).setImageResource(R.drawable.icon_up);
        }else {
            ((ImageView) view.findViewById(R.id.item_icon)).setImageResource(R.drawable.icon_down);
        }

        ((TextView) view.findViewById(R.id.name)).setText(title);

        // The first header hides its top divider; every later header shows it to separate it from
        // the section above.
        if (groupPosition == 0){
            view.findViewById(R.id.line).setVisibility(View.INVISIBLE);
        }else {
            view.findViewById(R.id.line).setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so the list is told they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
