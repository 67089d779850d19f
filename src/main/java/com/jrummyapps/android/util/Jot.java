/*
 * Each call builds one message, prints it to Logcat under the tag Jot with any stack trace
 * appended, then hands it to every added Logger. Loggers sit in a copy-on-write list, so adding
 * one while another thread logs does not disturb the loop.
 */
package com.jrummyapps.android.util;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging facade: every message goes to Logcat and to each added {@link Logger}.
 */
public class Jot {

  private static final String TAG = "Jot";
  private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

  public static void add(Logger logger) {
    LOGGERS.add(logger);
  }

  public static void d(String message) {
    log(Log.DEBUG, message, null);
  }

  public static void w(String message, Throwable t) {
    log(Log.WARN, message, t);
  }

  public static void e(String message, Throwable t) {
    log(Log.ERROR, message, t);
  }

  public static void e(Throwable t) {
    // The message is the throwable's toString, or "null" for a null argument.
    log(Log.ERROR, String.valueOf(t), t);
  }

  private static void log(int priority, String message, Throwable t) {
    // Logcat gets the trace inside the text, while loggers receive the bare message and the
    // Throwable separately.
    String text = t == null ? message : message + '\n' + Log.getStackTraceString(t);
    Log.println(priority, TAG, text);
    for (Logger logger : LOGGERS) {
      logger.log(priority, TAG, message, t);
    }
  }

  /**
   * Receives every message logged through Jot.
   */
  public abstract static class Logger {

    protected abstract void log(int priority, String tag, String message, Throwable t);
  }

  private Jot() {
    throw new AssertionError("no instances");
  }
}
