package com.jrummyapps.fontfix.utils;

import com.jrummyapps.fontfix.models.FontInfo;

/**
 * The font catalogue's addresses. The base address is the system property "fontfix.api", which
 * runs and tests point at the catalogue server on this machine.
 */
public class FontApi {

  public static final String PROPERTY_BASE_URL = "fontfix.api";
  private static final String DEFAULT_BASE_URL = "https://fonts.example.com/api";

  private static String base() {
    // Read on every call, so a property set later changes all later addresses.
    return System.getProperty(PROPERTY_BASE_URL, DEFAULT_BASE_URL);
  }

  /**
   * @param exclusivePackPurchased whether the list includes the exclusive fonts
   */
  public static String getFontsUrl(boolean exclusivePackPurchased) {
    return base() + (exclusivePackPurchased ? "/fonts.json?exclusive=true" : "/fonts.json");
  }

  public static String getExclusiveFontsUrl() {
    return base() + "/exclusive.json";
  }

  /**
   * @param fileType "ttf", "flipfont.apk" or "legacyflipfont.apk"
   */
  public static String getFileUrl(FontInfo fontInfo, String variant, String fileType) {
    return base() + "/files/" + fontInfo.variants.get(variant) + "/" + fileType;
  }

  private FontApi() {
    throw new AssertionError("no instances");
  }
}
