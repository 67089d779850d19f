/*
 * Stand-in for io.torverel.commons' logs helper (not served here): log lines kept in a file in the
 * app's files folder, with uncaught crashes added when crash logs are set up.
 */
package io.torverel.commons.android.logs;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MM_LogsHelper {

  private static final List<String> PENDING = new ArrayList<>();

  public static File getLogFile(Context context) {
    return new File(context.getFilesDir(), "logs.txt");
  }

  /** Adds uncaught exceptions to the log before the app dies, when enabled. */
  public static void setupCrashLogs(final Context context, boolean enabled) {
    if (!enabled) return;
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      StringWriter trace = new StringWriter();
      throwable.printStackTrace(new PrintWriter(trace));
      addLogMessage(context, "Crash", trace.toString());
      saveLogs(context);
      if (previous != null) previous.uncaughtException(thread, throwable);
    });
  }

  public static synchronized void addLogMessage(Context context, String tag, String message) {
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    PENDING.add(time + " " + tag + ": " + message);
  }

  /** Appends the messages added since the last save to the log file. */
  public static synchronized void saveLogs(Context context) {
    try (FileWriter writer = new FileWriter(getLogFile(context), true)) {
      for (String line : PENDING) {
        writer.write(line + "\n");
      }
      PENDING.clear();
    } catch (IOException ignored) {
      // the messages stay pending
    }
  }
}
