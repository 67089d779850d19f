/*
 * Copies streams in 8 KiB chunks until end of stream and returns the byte count, and closes a
 * Closeable while ignoring null and IOException.
 */
package com.jrummyapps.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

  /**
   * Neither stream is closed here; the caller owns both.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    long total = 0;
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
      total += read;
    }
    return total;
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  private IoUtils() {
    throw new AssertionError("no instances");
  }
}
