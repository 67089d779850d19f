/*
 * Runs one download on its own thread. start marks it running and records the start time. run then
 * picks the default destination if none was set, reuses an existing file unless a redownload was
 * asked for, and streams the HTTP body into the file, posting progress at most every 200 ms. A
 * found file, an HTTP error, success and an I/O failure each end through finish, which clears the
 * running flag before posting the last event. The Download's fields are the state other threads
 * read.
 */
package com.jrummyapps.android.downloader;

import android.content.Context;

import com.jrummyapps.android.downloader.events.DownloadError;
import com.jrummyapps.android.downloader.events.DownloadFinished;
import com.jrummyapps.android.downloader.events.DownloadUpdate;
import com.jrummyapps.android.util.IoUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a {@link Download} over HTTP on a background thread, posting {@link DownloadUpdate} while
 * bytes arrive and {@link DownloadFinished} or {@link DownloadError} at the end.
 */
public class DownloadRequest {

  private static final long UPDATE_INTERVAL_MS = 200;

  private final Download download;
  private final int notificationVisibility;

  DownloadRequest(Builder builder) {
    this.download = builder.download;
    this.notificationVisibility = builder.notificationVisibility;
  }

  public void start(Context context) {
    // Set before the thread starts, so isRunning is already true when start returns.
    download.running = true;
    download.startTime = System.currentTimeMillis();
    new Thread(this::run, "Download-" + download.getId()).start();
  }

  private void run() {
    if (download.destination == null) {
      download.destination = download.getDefaultDestination();
    }
    if (download.destination.exists() && !download.shouldRedownload) {
      // An existing file counts as a complete download of its own length, and no request is made.
      download.downloadedBytes = download.totalBytes = download.destination.length();
      finish(new DownloadFinished(download));
      return;
    }
    HttpURLConnection connection = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      connection = (HttpURLConnection) new URL(download.url).openConnection();
      int status = connection.getResponseCode();
      // Statuses of 400 and above are stored as the error; lower statuses go on to read the body.
      if (status >= 400) {
        download.error = status;
        finish(new DownloadError(download));
        return;
      }
      // -1 when the server sends no length, which keeps getProgress at 0 until the end.
      download.totalBytes = connection.getContentLengthLong();
      download.destination.getParentFile().mkdirs();
      in = connection.getInputStream();
      out = new FileOutputStream(download.destination);
      byte[] buffer = new byte[8192];
      long lastUpdate = 0;
      int read;
      while ((read = in.read(buffer)) != -1) {
        // Checked after each read; cancelling ends in the catch below, so a cancelled download
        // deletes its file and reports error -1.
        if (download.isCancelled()) {
          throw new IOException("cancelled");
        }
        out.write(buffer, 0, read);
        download.downloadedBytes += read;
        long now = System.currentTimeMillis();
        if (now - lastUpdate >= UPDATE_INTERVAL_MS) {
          lastUpdate = now;
          EventBus.getDefault().post(new DownloadUpdate(download));
        }
      }
      out.close();
      // Set to the bytes written, so progress reads 100 even when the length was unknown.
      download.totalBytes = download.downloadedBytes;
      finish(new DownloadFinished(download));
    } catch (IOException e) {
      IoUtils.closeQuietly(out);
      download.destination.delete();
      download.error = -1;
      finish(new DownloadError(download));
    } finally {
      IoUtils.closeQuietly(in);
      IoUtils.closeQuietly(out);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void finish(Object event) {
    download.running = false;
    EventBus.getDefault().post(event);
  }

  public static class Builder {

    final Download download;
    int notificationVisibility;

    Builder(Download download) {
      this.download = download;
    }

    /** Kept as given; a value of the platform DownloadManager's visibility constants. */
    public Builder setNotificationVisibility(int visibility) {
      this.notificationVisibility = visibility;
      return this;
    }

    public DownloadRequest build() {
      return new DownloadRequest(this);
    }
  }
}
