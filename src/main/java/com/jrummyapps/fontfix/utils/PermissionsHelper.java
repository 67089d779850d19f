/*
 * Asks for POST_NOTIFICATIONS on API 33 and later unless a refusal was recorded.
 * checkNotificationsPermission sends the request with REQUEST_NOTIFICATIONS. The activity must
 * pass its permission result on to onRequestPermissionsResult, which records whether the first
 * result was a refusal.
 */
package com.jrummyapps.fontfix.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jrummyapps.android.prefs.Prefs;

/**
 * Asks for the notification permission (Android 13 and later) until the user answers no.
 */
public class PermissionsHelper {

  static final int REQUEST_NOTIFICATIONS = 4242;
  static final String PREF_NOTIFICATIONS_DENIED = "notification_permission_denied";

  public static void checkNotificationsPermission(Activity activity) {
    // Below API 33 the request is skipped, and so is any earlier refusal stored in Prefs.
    if (Build.VERSION.SDK_INT < 33 || Prefs.getInstance().get(PREF_NOTIFICATIONS_DENIED, false)) {
      return;
    }
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }
  }

  /** Records a refusal, so that the user is not asked again. */
  public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    // Other request codes and an empty grantResults array leave the stored flag as it was. A later
    // grant saves false, so asking resumes.
    if (requestCode == REQUEST_NOTIFICATIONS && grantResults.length > 0) {
      Prefs.getInstance().save(PREF_NOTIFICATIONS_DENIED, grantResults[0] != PackageManager.PERMISSION_GRANTED);
    }
  }

  private PermissionsHelper() {
    throw new AssertionError("no instances");
  }
}
