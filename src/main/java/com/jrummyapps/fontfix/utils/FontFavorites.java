/*
 * Stores a favourite flag per font name in a preferences file named "font_favorites", through one
 * shared instance. Fonts with the same name share one flag, and a name never saved reads as false.
 */
package com.jrummyapps.fontfix.utils;

import android.content.Context;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.fontfix.models.FontInfo;

/**
 * The fonts marked as favourites, kept in their own preferences file by font name.
 */
public class FontFavorites {

  private static FontFavorites singleton;

  public static synchronized FontFavorites getSingleton() {
    // The identity check rebuilds the instance and its Prefs whenever App.getContext() returns a
    // different object than the one it was built with.
    if (singleton == null || singleton.context != App.getContext()) {
      singleton = new FontFavorites(App.getContext());
    }
    return singleton;
  }

  private final Context context;
  private final Prefs prefs;

  private FontFavorites(Context context) {
    this.context = context;
    this.prefs = new Prefs.Builder<>(context).name("font_favorites").build();
  }

  public boolean isFavorite(FontInfo font) {
    return prefs.get(font.name, false);
  }

  public void setFavorite(FontInfo font, boolean favorite) {
    prefs.save(font.name, favorite);
  }
}
