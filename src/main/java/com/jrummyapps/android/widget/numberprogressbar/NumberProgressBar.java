/*
 * Draws one row with three parts: the done part of a bar, the percent label, then the remaining
 * part. setProgress clamps the value to 0–100 and asks for a redraw. onMeasure sizes the height
 * from the label's text height. onDraw places the label right after the reached bar and the
 * unreached bar after the label.
 */
package com.jrummyapps.android.widget.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jrummyapps.android.util.ResUtils;

/**
 * A horizontal progress bar with its percentage drawn between the done and the remaining part.
 */
public class NumberProgressBar extends View {

  private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int barHeight = ResUtils.dpToPx(2f);
  private final int textOffset = ResUtils.dpToPx(3f);
  private int progress;

  public NumberProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    reachedPaint.setColor(Color.rgb(66, 145, 241));
    unreachedPaint.setColor(Color.rgb(204, 204, 204));
    textPaint.setColor(reachedPaint.getColor());
    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics()));
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    // Out-of-range input is clamped, not rejected. Example: -5 becomes 0 and 150 becomes 100.
    this.progress = Math.max(0, Math.min(100, progress));
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height is the text line height plus vertical padding, and later at least barHeight, so
    // the label is never clipped.
    int height = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize(Math.max(height, barHeight), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    String text = progress + "%";
    float textWidth = textPaint.measureText(text);
    float left = getPaddingLeft();
    // The room for the reached bar leaves out the label and its two gaps, so the label still fits
    // at 100%. Example: 300 px wide with no padding, a 30 px label and a 6 px offset give 258, and
    // 50% ends the reached bar at 129.
    float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * textOffset;
    float reachedEnd = left + width * progress / 100f;
    float centerY = getHeight() / 2f;
    if (progress > 0) {
      canvas.drawRect(left, centerY - barHeight / 2f, reachedEnd, centerY + barHeight / 2f, reachedPaint);
    }
    float textStart = reachedEnd + textOffset;
    // Ascent is negative, so subtracting half of descent plus ascent centres the text's glyph box
    // on centerY.
    canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    float unreachedStart = textStart + textWidth + textOffset;
    // At 100% the unreached start lands exactly on the right edge, so no remaining bar is drawn.
    if (unreachedStart < getWidth() - getPaddingRight()) {
      canvas.drawRect(unreachedStart, centerY - barHeight / 2f, getWidth() - getPaddingRight(), centerY + barHeight / 2f, unreachedPaint);
    }
  }
}
