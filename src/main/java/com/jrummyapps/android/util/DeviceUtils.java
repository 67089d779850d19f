/*
 * Device helpers backed by App's context: a hashed device id computed once and cached, a tablet
 * flag read from a boolean resource, and the screen's density bucket name.
 */
package com.jrummyapps.android.util;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.common.R;

import java.util.UUID;

@SuppressWarnings("unused")
public class DeviceUtils {

  /**
   * Computed on first use and then reused for the life of the process.
   */
  private static String deviceId;
  private static final Object DEVICE_ID_LOCK = new Object();

  @NonNull
  public static String getDeviceId() {
    // The outer check skips locking once the value is set; the inner check stops two threads that
    // both waited on the lock from computing it twice.
    if (deviceId == null) {
      synchronized (DEVICE_ID_LOCK) {
        if (deviceId == null) {
          String deviceId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
          // A missing or empty id, or that specific constant, is replaced by a random UUID; that
          // value is then fixed only until the process ends.
          if (TextUtils.isEmpty(deviceId) || deviceId.equalsIgnoreCase("9774d56d682e549c")) {
            deviceId = UUID.randomUUID().toString();
          }
          // The field is qualified because the local variable shadows it; the chosen string's
          // bytes are MD5-hashed and hex-encoded.
          DeviceUtils.deviceId = Strings.digestToHex(Strings.getChecksum(deviceId.getBytes(), "MD5"));
        }
      }
    }
    return deviceId;
  }

  public static boolean isTablet() {
    return App.getContext().getResources().getBoolean(R.bool.isTablet);
  }

  public static String getDensityBucket() {
    int density = App.getContext().getResources().getDisplayMetrics().densityDpi;
    // Only exact densities match, so a value such as 420 falls through to the
    // R.string.density_bucket resource.
    switch (density) {
      case DisplayMetrics.DENSITY_LOW:
        return "ldpi";
      case DisplayMetrics.DENSITY_HIGH:
        return "hdpi";
      case DisplayMetrics.DENSITY_MEDIUM:
        return "mdpi";
      case DisplayMetrics.DENSITY_XHIGH:
        return "xhdpi";
      case DisplayMetrics.DENSITY_TV:
        return "tvdpi";
      case DisplayMetrics.DENSITY_XXHIGH:
        return "xxhdpi";
      case DisplayMetrics.DENSITY_XXXHIGH:
        return "xxxhdpi";
    }
    return App.getContext().getResources().getString(R.string.density_bucket);
  }

  private DeviceUtils() {
    throw new AssertionError("no instances");
  }
}
