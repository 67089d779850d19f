/*
 * Draws a short text centred over a filled rectangle that fills the drawable's bounds. The
 * constructor fixes the white, centred, 11sp text style with a soft shadow, and measures the text
 * once for the intrinsic size. draw paints the background rectangle and then the text.
 */
package com.jrummyapps.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.jrummyapps.android.util.ResUtils;

public class TextDrawable extends Drawable {

  private final Paint backgroundPaint;
  private final Paint paint;
  private final CharSequence text;
  private final int intrinsicWidth;
  private final int intrinsicHeight;
  private final int mOffsetY;

  public TextDrawable(@NonNull Context context, @NonNull CharSequence text) {
    this.text = text;
    backgroundPaint = new Paint();
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Align.CENTER);
    mOffsetY = ResUtils.dpToPx(3f);
    // The 3dp shadow blur, at zero offset and half-transparent black, keeps white text readable on
    // light backgrounds.
    paint.setShadowLayer(ResUtils.dpToPx(3f), 0.0f, 0.0f, 0x80000000);
    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, context.getResources().getDisplayMetrics()));
    // The measured width is rounded to the nearest pixel: 41.6 becomes 42.
    this.intrinsicWidth = (int) (paint.measureText(text, 0, text.length()) + 0.5);
    // The height is the font's recommended line spacing, not the height of the text's glyphs.
    this.intrinsicHeight = paint.getFontMetricsInt(null);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // Until setBackgroundColor is called, the rectangle uses a new Paint's default colour.
    canvas.drawRect(bounds, backgroundPaint);
    // The colour is set on every draw so the text is always white, at the alpha given to setAlpha.
    paint.setARGB(paint.getAlpha(), 255, 255, 255);
    // The text is centred horizontally by Align.CENTER. Its baseline sits 3dp below the centre of
    // the bounds, which pulls the text down toward the visual middle.
    canvas.drawText(text, 0, text.length(), bounds.centerX(), bounds.centerY() + mOffsetY, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    // The drawable is always reported as translucent, since the alpha and shadow can make pixels
    // partly see-through.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicWidth() {
    return intrinsicWidth;
  }

  @Override
  public int getIntrinsicHeight() {
    return intrinsicHeight;
  }

  /**
   * This method returns the drawable itself, so it can be chained after the constructor.
   */
  public TextDrawable setBackgroundColor(@ColorInt int color) {
    backgroundPaint.setColor(color);
    return this;
  }
}
