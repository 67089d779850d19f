package com.jrummyapps.android.radiant;

import android.content.Context;

import com.jrummyapps.android.common.R;
import com.jrummyapps.android.util.Colors;

/**
 * The app's palette and its theme, from the app's resources.
 */
public class Radiant {

  public static Radiant getInstance(Context context) {
    // Every call returns a new instance. Holding the application context keeps it from holding on
    // to an activity.
    return new Radiant(context.getApplicationContext());
  }

  private final Context context;

  private Radiant(Context context) {
    this.context = context;
  }

  private int color(int resId) {
    // A null theme reads the colour as the resource declares it, with no theme attributes applied.
    // This overload needs API 23.
    return context.getResources().getColor(resId, null);
  }

  public int primaryColor() {
    return color(R.color.radiant_primary);
  }

  public int accentColor() {
    return color(R.color.radiant_accent);
  }

  public int accentColorDark() {
    return color(R.color.radiant_accent_dark);
  }

  public int backgroundColor() {
    return color(R.color.radiant_background);
  }

  public int backgroundColorLight() {
    return color(R.color.radiant_background_light);
  }

  public int primaryTextColor() {
    return color(R.color.radiant_primary_text);
  }

  /** The colour of icons in menus and sheets. */
  public int subMenuItemColor() {
    return color(R.color.radiant_sub_menu_item);
  }

  /** Whether the action bar is dark, so that its title and icons are light. */
  public boolean isDarkActionBar() {
    return Colors.isDarkColor(primaryColor());
  }

  /** The theme of the app's screens, with an action bar. */
  public int getActionBarTheme() {
    // This is always the same style, whatever isDarkActionBar() returns.
    return R.style.AppTheme;
  }
}
