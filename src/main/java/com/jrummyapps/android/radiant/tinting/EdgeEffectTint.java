package com.jrummyapps.android.radiant.tinting;

import android.widget.ListView;

/**
 * Tints the glow a list shows when scrolled past its ends.
 */
public class EdgeEffectTint {

  public static void setEdgeGlowColor(ListView listView, int color) {
    // setEdgeEffectColor exists from API 29.
    listView.setEdgeEffectColor(color);
  }

  private EdgeEffectTint() {
    throw new AssertionError("no instances");
  }
}
