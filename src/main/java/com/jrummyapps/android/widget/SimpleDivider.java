/*
 * Draws a full-width line in translucent black whose height is half a dp rounded, but never under
 * one pixel.
 */
package com.jrummyapps.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jrummyapps.android.util.ResUtils;

/**
 * A one-pixel-high line between sections.
 */
public class SimpleDivider extends View {

  public SimpleDivider(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(0x1F000000);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width follows the parent's spec; at density 0.75, 0.5 dp rounds to 0, which the max raises
    // to 1.
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), Math.max(1, ResUtils.dpToPx(0.5f)));
  }
}
