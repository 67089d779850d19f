/*
 * Paints a filled circle in a background colour, with an optional foreground drawable centred
 * inside it. The constructor tints the foreground, and onBoundsChange insets it by the gap between
 * the circle and its inscribed square plus a fixed 11dp. onDraw paints the oval first and then the
 * foreground over it.
 */
package com.jrummyapps.android.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.jrummyapps.android.util.ResUtils;

public class CircleDrawable extends ShapeDrawable {

  private final Drawable foreground;
  private final int padding;

  public CircleDrawable(@Nullable Drawable foreground, @ColorInt int backgroundColor) {
    this(foreground, backgroundColor, Color.WHITE);
  }

  public CircleDrawable(@Nullable Drawable foreground, @ColorInt int backgroundColor, @ColorInt int foregroundColor) {
    super(new OvalShape());

    // mutate() gives this drawable its own state, so the SRC_IN tint does not recolour other users
    // of the same drawable. A transparent colour leaves it untinted.
    if (foreground != null && foregroundColor != Color.TRANSPARENT) {
      this.foreground = foreground.mutate();
      this.foreground.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    } else {
      this.foreground = foreground;
    }
    getPaint().setColor(backgroundColor);
    padding = ResUtils.dpToPx(11f);
    // An empty Rect gives the shape zero padding, so the foreground inset comes only from
    // onBoundsChange.
    setPadding(new Rect());
  }

  @Override
  public int getIntrinsicWidth() {
    // With no foreground the circle reports a nominal 10px size; otherwise it is four times the
    // foreground's size.
    if (foreground == null) return 10;
    return 4 * foreground.getIntrinsicWidth();
  }

  @Override
  public int getIntrinsicHeight() {
    if (foreground == null) return 10;
    return 4 * foreground.getIntrinsicHeight();
  }

  @Override
  protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
    super.onDraw(shape, canvas, paint);

    if (foreground != null) {
      foreground.draw(canvas);
    }
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);

    // Fit the foreground inside the square inscribed in the circle, plus padding.
    double wDiff = (bounds.width() - rectSize(bounds)) / 2d;
    // For a 100px wide bound, the square side is 100/√2 ≈ 70.71, so wDiff ≈ 14.64 and pad = 14 +
    // padding. The inset is taken from the width and applied on all four sides.
    int pad = (int) wDiff + padding;

    if (foreground != null) {
      foreground.setBounds(bounds.left + pad,
          bounds.top + pad,
          bounds.right - pad,
          bounds.bottom - pad);
    }
  }

  private double rectSize(Rect bounds) {
    return bounds.width() / Math.sqrt(2d);
  }

}
