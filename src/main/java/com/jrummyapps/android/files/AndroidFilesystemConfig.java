/*
 * Turns numeric uids into the names ls prints on Android. Fixed system ids come from a table, and
 * app and isolated uids are named from the uid's user and app parts.
 */
package com.jrummyapps.android.files;

import android.util.SparseArray;

/**
 * Android's fixed system uids and their names, and the names of app uids.
 */
public class AndroidFilesystemConfig {

  private static final int PER_USER_RANGE = 100000;
  private static final int FIRST_APPLICATION_UID = 10000;
  private static final int LAST_APPLICATION_UID = 19999;
  private static final int FIRST_ISOLATED_UID = 99000;

  /**
   * Holds pairs of a uid followed by its name, which getSystemIds reads two entries at a time, so
   * the array must keep an even length with an Integer at each even index.
   */
  private static final Object[] SYSTEM_IDS = {
      0, "root", 1000, "system", 1001, "radio", 1002, "bluetooth", 1003, "graphics", 1004, "input",
      1005, "audio", 1006, "camera", 1007, "log", 1008, "compass", 1009, "mount", 1010, "wifi",
      1011, "adb", 1012, "install", 1013, "media", 1014, "dhcp", 1015, "sdcard_rw", 1016, "vpn",
      1017, "keystore", 1018, "usb", 1019, "drm", 1020, "mdnsr", 1021, "gps", 1023, "media_rw",
      1024, "mtp", 1026, "drmrpc", 1027, "nfc", 1028, "sdcard_r", 1029, "clat", 1031, "mediadrm",
      1041, "audioserver", 1047, "cameraserver", 2000, "shell", 2001, "cache", 2002, "diag",
      3001, "net_bt_admin", 3002, "net_bt", 3003, "inet", 3004, "net_raw", 3005, "net_admin",
      3006, "net_bw_stats", 3007, "net_bw_acct", 9997, "everybody", 9998, "misc", 9999, "nobody"};

  public static SparseArray<String> getSystemIds() {
    SparseArray<String> ids = new SparseArray<>();
    // A new SparseArray is built on every call, so each getNameForUid lookup rebuilds the whole
    // table.
    for (int i = 0; i < SYSTEM_IDS.length; i += 2) {
      ids.put((Integer) SYSTEM_IDS[i], (String) SYSTEM_IDS[i + 1]);
    }
    return ids;
  }

  /**
   * @return the system name of the uid, or for an app uid its name such as "u0_a12".
   */
  public static String getNameForUid(int uid) {
    // Splits the uid into a user and an app id by the per-user range: uid 1010123 gives user 10
    // and app id 10123, which lies in the app range and is named u10_a123.
    int userId = uid / PER_USER_RANGE;
    int appId = uid % PER_USER_RANGE;
    String name = getSystemIds().get(appId);
    if (name != null) {
      return userId == 0 ? name : "u" + userId + "_" + name;
    }
    if (appId >= FIRST_APPLICATION_UID && appId <= LAST_APPLICATION_UID) {
      return "u" + userId + "_a" + (appId - FIRST_APPLICATION_UID);
    }
    // Isolated ids run from 99000 to the end of the user range, so app id 99005 under user 0 is
    // named u0_i5.
    if (appId >= FIRST_ISOLATED_UID) {
      return "u" + userId + "_i" + (appId - FIRST_ISOLATED_UID);
    }
    // An id in no known range, such as 5000, falls back to the whole uid written as a number.
    return Integer.toString(uid);
  }

  private AndroidFilesystemConfig() {
    throw new AssertionError("no instances");
  }
}
