/*
 * Each method returns a fixed string for the website, its terms page or the support mail address;
 * nothing is read at runtime.
 */
package com.jrummyapps.android.util;

/**
 * The developer's addresses (placeholders on example domains).
 */
public class Sites {

  public static String WEBSITE() {
    return "https://www.example.com";
  }

  public static String TERMS_OF_SERVICE() {
    return "https://www.example.com/terms";
  }

  public static String SUPPORT_EMAIL() {
    return "support@example.com";
  }

  private Sites() {
    throw new AssertionError("no instances");
  }
}
