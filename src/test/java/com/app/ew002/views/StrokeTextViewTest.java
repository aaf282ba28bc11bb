/*
 * Checks that StrokeTextView's inner stroke TextView takes the view's text on measure, not on
 * setText.
 */
package com.app.ew002.views;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StrokeTextViewTest {

    @Test
    public void strokeCopyFollowsTheTextOnMeasure() {
        StrokeTextView view = new StrokeTextView(RuntimeEnvironment.getApplication(), null);
        TextView stroke = ReflectionHelpers.getField(view, "strokeText");
        view.setText("42%");
        // Right after setText the stroke copy is still empty; measuring brings it up to date.
        assertEquals("", stroke.getText().toString());
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals("42%", stroke.getText().toString());
    }
}
