/*
 * Stand-in for AppLovin's internal BundleUtils (its SDK is not served here): a Bundle's entries as
 * a Map, nested Bundles as nested Maps.
 */
package com.applovin.impl.sdk.utils;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class BundleUtils {

  public static Map<String, Object> toMap(Bundle bundle) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
    }
    return map;
  }
}
