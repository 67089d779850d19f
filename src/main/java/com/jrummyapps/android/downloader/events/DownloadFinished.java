package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.Download;

/**
 * Posted when a download has written its file.
 */
public class DownloadFinished {

  /**
   * By the time this is posted, total and downloaded bytes are equal.
   */
  public final Download download;

  public DownloadFinished(Download download) {
    this.download = download;
  }
}
