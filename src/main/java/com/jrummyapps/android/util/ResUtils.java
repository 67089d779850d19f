/*
 * Converts dp to whole pixels with the display metrics of App's context, rounding to nearest; at
 * density 2.0, 0.5 dp gives 1.
 */
package com.jrummyapps.android.util;

import android.util.TypedValue;

import com.jrummyapps.android.app.App;

public class ResUtils {

  public static int dpToPx(float dp) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        App.getContext().getResources().getDisplayMetrics()));
  }

  private ResUtils() {
    throw new AssertionError("no instances");
  }
}
