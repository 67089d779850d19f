/*
 * Draws slices as wedges of a circle that fills the largest centred square inside the padding,
 * starting at twelve o'clock and going round in list order; adding or clearing a slice redraws the
 * view.
 */
package com.jrummyapps.android.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie chart: each slice's angle is its share of the values' sum.
 */
public class PieChart extends View {

  private final List<PieModel> slices = new ArrayList<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();

  public PieChart(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void clearChart() {
    slices.clear();
    invalidate();
  }

  public void addPieSlice(PieModel slice) {
    slices.add(slice);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float total = 0;
    for (PieModel slice : slices) {
      // Negative values count as zero here and below, and a total of zero or less draws nothing.
      total += Math.max(0, slice.value);
    }
    if (total <= 0) return;
    // E.g. a 300 by 200 view without padding gives a 200 square at left 50, top 0.
    float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
    float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
    bounds.set(left, top, left + size, top + size);
    float start = -90;
    for (PieModel slice : slices) {
      // Values 1 and 3 give a total of 4 and sweeps of 90 and 270 degrees.
      float sweep = 360 * Math.max(0, slice.value) / total;
      paint.setColor(slice.color);
      canvas.drawArc(bounds, start, sweep, true, paint);
      start += sweep;
    }
  }
}
