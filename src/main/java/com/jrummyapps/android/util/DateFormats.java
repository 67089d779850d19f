/*
 * Supplies SimpleDateFormat instances for date, time and combined patterns. Each pattern comes
 * from the date_format and time_format preferences, or else from the locale's best pattern for the
 * defaults. Formatters are kept in an LRU cache of five entries keyed by pattern string, so every
 * caller asking for the same pattern gets the same shared instance. Cache reads are synchronized
 * on the cache.
 */
package com.jrummyapps.android.util;

import android.text.format.DateFormat;
import android.util.LruCache;

import com.jrummyapps.android.prefs.Prefs;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {

  public static final String PREF_DATE_FORMAT = "date_format";
  public static final String PREF_TIME_FORMAT = "time_format";

  public static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy";
  public static final String DEFAULT_TIME_FORMAT = "KK:mm:ss a";
  public static final String DEFAULT_DATETIME_FORMAT = DEFAULT_DATE_FORMAT + ' ' + DEFAULT_TIME_FORMAT;

  /**
   * On a miss, LruCache.get calls create, so a lookup with a non-null pattern always yields a
   * formatter. The locale is fixed when the entry is created.
   */
  private static final LruCache<String, SimpleDateFormat> CACHE = new LruCache<String, SimpleDateFormat>(5) {
    @Override
    protected SimpleDateFormat create(String pattern) {
      return new SimpleDateFormat(pattern, Locale.getDefault());
    }
  };

  /**
   * Turns a skeleton into the current locale's preferred ordering of the same fields.
   */
  public static String getBestDateTimePattern(String format) {
    return DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
  }

  public static SimpleDateFormat getDateFormatter() {
    synchronized (CACHE) {
      String dateFormatKey = Prefs.getInstance().get(PREF_DATE_FORMAT, getBestDateTimePattern(DEFAULT_DATE_FORMAT));
      return CACHE.get(dateFormatKey);
    }
  }

  public static SimpleDateFormat getTimeFormatter() {
    synchronized (CACHE) {
      String timeFormatKey = Prefs.getInstance().get(PREF_TIME_FORMAT, getBestDateTimePattern(DEFAULT_TIME_FORMAT));
      return CACHE.get(timeFormatKey);
    }
  }

  public static SimpleDateFormat getDateTimeFormatter() {
    String dateFormatKey = Prefs.getInstance().get(PREF_DATE_FORMAT, getBestDateTimePattern(DEFAULT_DATE_FORMAT));
    String timeFormatKey = Prefs.getInstance().get(PREF_TIME_FORMAT, getBestDateTimePattern(DEFAULT_TIME_FORMAT));
    // For example, prefs "dd/MM/yyyy" and "HH:mm" give "dd/MM/yyyy HH:mm", which is cached apart
    // from the two single patterns.
    String format = dateFormatKey + ' ' + timeFormatKey;
    synchronized (CACHE) {
      return CACHE.get(format);
    }
  }

  /**
   * This one ignores the preferences and always uses the locale form of the combined defaults.
   */
  public static SimpleDateFormat getDefaultFormatter() {
    synchronized (CACHE) {
      return CACHE.get(getBestDateTimePattern(DEFAULT_DATETIME_FORMAT));
    }
  }

  private DateFormats() {
    throw new AssertionError("no instances");
  }
}
