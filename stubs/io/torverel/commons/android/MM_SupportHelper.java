/*
 * Stand-in for io.torverel.commons' support helper (not served here): contact support opens an
 * e-mail to the given address whose body carries the metadata.
 */
package io.torverel.commons.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public class MM_SupportHelper {

  public static void contactSupport(Activity activity, String email, MM_SupportMetadata metadata) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        .putExtra(Intent.EXTRA_SUBJECT, metadata.appName + " support")
        .putExtra(Intent.EXTRA_TEXT, "\n\n---\n" + metadata);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      // no e-mail app
    }
  }

  public static class MM_SupportMetadata {

    final String appName;
    final List<String> purchases;
    final String extra;
    final String userId;

    public MM_SupportMetadata(String appName, List<String> purchases, String extra, String userId) {
      this.appName = appName;
      this.purchases = purchases;
      this.extra = extra;
      this.userId = userId;
    }

    @Override
    public String toString() {
      return "App: " + appName + "\nPurchases: " + purchases + "\nUser: " + userId
          + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.SDK_INT
          + (extra != null ? "\n" + extra : "");
    }
  }
}
