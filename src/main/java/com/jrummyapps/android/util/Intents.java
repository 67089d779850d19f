/*
 * Builds ready-to-start intents for the system app-details screen, the package installer, a web
 * URL and a store listing. Each carries FLAG_ACTIVITY_NEW_TASK, so it can be started from a
 * non-activity context.
 */
package com.jrummyapps.android.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.jrummyapps.android.files.LocalFile;

/**
 * Intent factories.
 */
public class Intents {

  /** The system's details screen of an installed app. */
  public static Intent newAppDetailsIntent(String packageName) {
    // The data takes the form package:<name>, which the details screen uses to pick the app.
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /** The package installer for an APK file. */
  public static Intent newApkInstallIntent(String apkPath) {
    // The read grant lets the installer open the URI that LocalFile gives for the path.
    return new Intent(Intent.ACTION_VIEW)
        .setDataAndType(new LocalFile(apkPath).getUri(), "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  public static Intent newOpenWebBrowserIntent(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /** The app's listing in the store. */
  public static Intent newAppStoreIntent(String packageName) {
    // The market scheme is handled by whichever app registers it; with none installed, starting
    // this intent fails.
    return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  private Intents() {
    throw new AssertionError("no instances");
  }
}
