package com.jrummyapps.fontfix.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

public class Views {

  /**
   * @param mutate whether the view gets its own copy of the drawable, so that changes to it stay
   *               with this view
   */
  public static void setBackground(View view, int drawableRes, boolean mutate) {
    Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableRes);
    // Drawables from the same resource share state; without mutate, a change to this one's tint or
    // alpha shows on the others. A null drawable clears the background.
    view.setBackground(mutate && drawable != null ? drawable.mutate() : drawable);
  }

  private Views() {
    throw new AssertionError("no instances");
  }
}
