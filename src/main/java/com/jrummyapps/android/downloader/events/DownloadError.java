package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.Download;

/**
 * Posted when a download fails or is cancelled; {@link Download#getError()} tells why.
 */
public class DownloadError {

  /**
   * The Download object the request ran, so getError holds the reason.
   */
  public final Download download;

  public DownloadError(Download download) {
    this.download = download;
  }
}
