/*
 * Loads fonts from the app's assets and keeps each in a map keyed by asset path, so later calls
 * reuse the same Typeface.
 */
package com.jrummyapps.android.util;

import android.graphics.Typeface;

import com.jrummyapps.android.app.App;

import java.util.HashMap;
import java.util.Map;

public class TypefaceUtils {

  private static final Map<String, Typeface> CACHE = new HashMap<>();

  /**
   * @return the typeface of the font in the app's assets, loaded once.
   */
  public static Typeface get(String assetPath) {
    // Lookup and insert run under the map's lock, so two threads asking for one path load it only
    // once.
    synchronized (CACHE) {
      Typeface typeface = CACHE.get(assetPath);
      if (typeface == null) {
        typeface = Typeface.createFromAsset(App.getContext().getAssets(), assetPath);
        CACHE.put(assetPath, typeface);
      }
      return typeface;
    }
  }

  private TypefaceUtils() {
    throw new AssertionError("no instances");
  }
}
