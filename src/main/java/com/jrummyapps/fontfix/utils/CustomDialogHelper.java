package com.jrummyapps.fontfix.utils;

import android.app.Activity;
import android.content.Context;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.fontfix.remoteconfig.RemoteConfig;

/**
 * Counts the app's launches and tells which promo dialog is due. Each is switched on by a remote
 * config flag (off by default), is never due on the first launch, and is shown once per launch.
 */
public class CustomDialogHelper {

  static final String PREF_LAUNCH_COUNT = "app_launch_count";
  private static final String PREF_SHOWN_AT_LAUNCH = "promo_dialog_shown_at_launch_";

  public static void appLaunched(Context context) {
    Prefs.getInstance().increment(PREF_LAUNCH_COUNT);
  }

  private static boolean isDue(String flag) {
    int launch = Prefs.getInstance().get(PREF_LAUNCH_COUNT, 0);
    // A flag other than "true" (case ignored) counts as off, and launch < 2 rules out the first
    // launch.
    if (!Boolean.parseBoolean(RemoteConfig.getString(flag)) || launch < 2
        || Prefs.getInstance().get(PREF_SHOWN_AT_LAUNCH + flag, 0) == launch) {
      return false;
    }
    // Saving this launch's number makes a second call in the same launch return false.
    Prefs.getInstance().save(PREF_SHOWN_AT_LAUNCH + flag, launch);
    return true;
  }

  public static boolean isNeedShowCustomDialog(Activity activity) {
    // isDue records that the dialog was shown, so it comes after the purchase check; a buyer never
    // uses up the launch.
    return !Monetize.isAdFree() && isDue("show_customizable_upgrade_dialog");
  }

  public static boolean isNeedShowSnowboardDialog(Activity activity) {
    return isDue("show_snowboard_party_dialog");
  }

  public static boolean isNeedShowExclusiveFontsDialog(Activity activity) {
    return !Monetize.isExclusiveFontPackPurchased() && isDue("show_exclusive_fonts_dialog");
  }

  public static boolean isNeedShowExclusiveFontsSaleDialog(Activity activity) {
    return !Monetize.isExclusiveFontPackPurchased() && isDue("show_exclusive_fonts_sale_dialog");
  }

  private CustomDialogHelper() {
    throw new AssertionError("no instances");
  }
}
