package com.jrummyapps.android.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.LocalFile;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One file to download from a URL into a destination file, with its progress. Copies of a
 * download (after a Parcel) share its id, and cancelling any copy stops it.
 */
public class Download implements Parcelable {

  /**
   * Seeded from the clock and atomically incremented, so ids are unique within the process.
   */
  private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());
  /**
   * Keyed by id, not by object, so cancelling a copy from a Parcel stops the running original. An
   * id once cancelled stays cancelled.
   */
  private static final Set<Long> CANCELLED = Collections.synchronizedSet(new HashSet<Long>());

  final long id;
  final String url;
  final String name;
  final String filename;
  final boolean shouldRedownload;
  LocalFile destination;
  /**
   * Volatile because the request thread writes these while other threads read them for progress.
   */
  volatile long downloadedBytes;
  /**
   * -1 while the length is unknown; getContentLengthLong also gives -1 when the server sends none.
   */
  volatile long totalBytes = -1;
  volatile long startTime;
  volatile boolean running;
  volatile int error;

  Download(Builder builder) {
    // Each build gets a new id, even for the same URL.
    id = NEXT_ID.incrementAndGet();
    url = builder.url;
    // Without a filename, the URL's last path segment is used: a URL ending in /files/app.apk
    // gives app.apk. It is null when the URL has no path.
    filename = builder.filename != null ? builder.filename : Uri.parse(url).getLastPathSegment();
    name = builder.name != null ? builder.name : filename;
    shouldRedownload = builder.shouldRedownload;
    if (builder.destination != null) {
      // Checked at build time, so a folder that does not exist yet is taken as the file itself.
      destination = new LocalFile(builder.destination.isDirectory() ? new File(builder.destination, filename) : builder.destination);
    }
  }

  public DownloadRequest.Builder request() {
    return new DownloadRequest.Builder(this);
  }

  public long getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public String getHost() {
    return Uri.parse(url).getHost();
  }

  public String getName() {
    return name;
  }

  public String getFilename() {
    return filename;
  }

  /**
   * @return the file the download writes, or null until it starts when no destination was given.
   */
  public LocalFile getDestinationFile() {
    return destination;
  }

  /** The file a download without a destination goes to. */
  LocalFile getDefaultDestination() {
    // The app's external Downloads folder; getExternalFilesDir returns null when that storage is
    // unavailable.
    return new LocalFile(App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
  }

  /**
   * @return the percentage downloaded, 0-100.
   */
  public int getProgress() {
    // Zero while the total is unknown or zero; 512 of 2048 bytes gives 25.
    if (totalBytes <= 0) return 0;
    return (int) (downloadedBytes * 100 / totalBytes);
  }

  /**
   * @return the time left, such as "00:07", from the average speed so far, or "unknown".
   */
  public String getTimeLeft(Context context) {
    // A completed download reads "00:00".
    if (totalBytes > 0 && downloadedBytes >= totalBytes) {
      return DateUtils.formatElapsedTime(0);
    }
    long elapsed = System.currentTimeMillis() - startTime;
    if (!running || totalBytes <= 0 || downloadedBytes <= 0 || elapsed <= 0) {
      return context.getString(R.string.unknown);
    }
    // Average speed over the whole run, at least 1 byte per second so the division is never by
    // zero. For example, 2,000,000 bytes in 4,000 ms is 500,000 B/s, so 3,000,000 bytes left gives
    // 6 s, "00:06".
    long bytesPerSecond = Math.max(1, downloadedBytes * 1000 / elapsed);
    return DateUtils.formatElapsedTime((totalBytes - downloadedBytes) / bytesPerSecond);
  }

  /**
   * @return how much is downloaded, such as "1.2 MB / 3.4 MB".
   */
  public String getDownloadAmount() {
    Context context = App.getContext();
    String downloaded = Formatter.formatShortFileSize(context, downloadedBytes);
    return totalBytes > 0 ? downloaded + " / " + Formatter.formatShortFileSize(context, totalBytes) : downloaded;
  }

  public boolean isRunning() {
    // A cancelled download reads as stopped at once, before its thread notices.
    return running && !isCancelled();
  }

  public void cancel() {
    CANCELLED.add(id);
  }

  boolean isCancelled() {
    return CANCELLED.contains(id);
  }

  /**
   * @return 0, the HTTP status of a failed request, or -1 when the connection or file failed or
   * the download was cancelled.
   */
  public int getError() {
    return error;
  }

  public static class Builder {

    final String url;
    String name;
    String filename;
    File destination;
    boolean shouldRedownload;

    public Builder(String url) {
      this.url = url;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setFilename(String filename) {
      this.filename = filename;
      return this;
    }

    /** The file to write, or a folder for a file named after the filename. */
    public Builder setDestination(File destination) {
      this.destination = destination;
      return this;
    }

    /** Whether a file that exists is downloaded again. */
    public Builder setShouldRedownload(boolean shouldRedownload) {
      this.shouldRedownload = shouldRedownload;
      return this;
    }

    public Download build() {
      return new Download(this);
    }
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them; changing either requires
   * changing the other.
   */
  private Download(Parcel in) {
    id = in.readLong();
    url = in.readString();
    name = in.readString();
    filename = in.readString();
    // Booleans travel as 1 or 0.
    shouldRedownload = in.readInt() == 1;
    String path = in.readString();
    // A null path stays null, so a copy of an unstarted download still gets the default
    // destination.
    destination = path != null ? new LocalFile(path) : null;
    downloadedBytes = in.readLong();
    totalBytes = in.readLong();
    startTime = in.readLong();
    running = in.readInt() == 1;
    error = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(url);
    dest.writeString(name);
    dest.writeString(filename);
    dest.writeInt(shouldRedownload ? 1 : 0);
    dest.writeString(destination != null ? destination.path : null);
    dest.writeLong(downloadedBytes);
    dest.writeLong(totalBytes);
    dest.writeLong(startTime);
    dest.writeInt(running ? 1 : 0);
    dest.writeInt(error);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Download> CREATOR = new Creator<Download>() {
    @Override
    public Download createFromParcel(Parcel in) {
      return new Download(in);
    }

    @Override
    public Download[] newArray(int size) {
      return new Download[size];
    }
  };
}
