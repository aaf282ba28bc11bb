/*
 * Draws text with an outline by pairing this view with a second TextView whose paint strokes the
 * glyph edges in a border color. That second view is not attached to any parent. Instead, this
 * view copies its text, measure specs, layout bounds and layout params into it, and draws it onto
 * the same canvas just before its own text.
 */
package com.app.ew002.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.cmh1c.R;

public class StrokeTextView extends AppCompatTextView {
  // Outlined copy of the text, drawn underneath the normal text
  private final TextView strokeText;

  public StrokeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Built from the same attributes, so text size, typeface and padding match the visible text.
    strokeText = new TextView(context, attrs);
    setupStroke();
  }

  private void setupStroke() {
    TextPaint tp = strokeText.getPaint();
    // The 4px stroke is centered on each glyph outline, so about 2px of border shows beyond the
    // filled text drawn on top.
    tp.setStrokeWidth(4);
    tp.setStyle(Paint.Style.STROKE);
    strokeText.setTextColor(
      ContextCompat.getColor(getContext(), R.color.border_text)
    );
    // Gravity is copied once here; later gravity changes on this view are not passed to the
    // outline copy.
    strokeText.setGravity(getGravity());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The outline is drawn first so the normal fill covers its inner half, leaving only a border
    // around the letters.
    strokeText.draw(canvas);
    super.onDraw(canvas);
  }

  @Override
  protected void onLayout(
    boolean changed,
    int left,
    int top,
    int right,
    int bottom
  ) {
    super.onLayout(changed, left, top, right, bottom);
    strokeText.layout(left, top, right, bottom);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    CharSequence txt = strokeText.getText();
    // Text is synced during measure, before sizing, so both views lay out the same string;
    // postInvalidate asks for a redraw with the new outline.
    if (txt == null || !txt.equals(getText())) {
      strokeText.setText(getText());
      postInvalidate();
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Measured with the same specs as this view so both wrap text to the same width.
    strokeText.measure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    super.setLayoutParams(params);
    strokeText.setLayoutParams(params);
  }
}
