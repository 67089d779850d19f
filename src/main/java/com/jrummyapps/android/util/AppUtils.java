package com.jrummyapps.android.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.LruCache;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.exceptions.InvalidApkException;

import java.io.File;

public class AppUtils {

  /**
   * Reads an APK file.
   *
   * @throws InvalidApkException when the file is no APK the package manager can parse.
   */
  public static PackageInfo getPackageArchiveInfo(File apk, int flags) throws InvalidApkException {
    PackageManager pm = App.getContext().getPackageManager();
    // The package manager returns null when the file cannot be parsed.
    PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    if (info == null || info.applicationInfo == null) {
      throw new InvalidApkException("Invalid APK: " + apk);
    }
    // Without these the label and icon of an APK that is not installed cannot be loaded.
    info.applicationInfo.sourceDir = apk.getAbsolutePath();
    info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
    return info;
  }

  /**
   * App labels, cached by package (or activity) name.
   */
  public static class AppNames {

    private static final AppNames INSTANCE = new AppNames();

    public static AppNames getInstance() {
      return INSTANCE;
    }

    /**
     * Holds at most 200 labels and drops the least recently used first.
     */
    private final LruCache<String, String> cache = new LruCache<>(200);

    public String getAppName(ApplicationInfo info) {
      // The key is the package name alone. ResolveInfo keys hold a "/", which package names
      // cannot, so the two kinds never collide.
      String key = info.packageName;
      String name = cache.get(key);
      if (name == null) {
        name = info.loadLabel(App.getContext().getPackageManager()).toString();
        cache.put(key, name);
      }
      return name;
    }

    public String getAppName(ResolveInfo info) {
      // Activities in one package can have their own labels, hence the activity name in the key,
      // such as com.example/com.example.MainActivity.
      String key = info.activityInfo.packageName + "/" + info.activityInfo.name;
      String name = cache.get(key);
      if (name == null) {
        name = info.loadLabel(App.getContext().getPackageManager()).toString();
        cache.put(key, name);
      }
      return name;
    }
  }

  private AppUtils() {
    throw new AssertionError("no instances");
  }
}
