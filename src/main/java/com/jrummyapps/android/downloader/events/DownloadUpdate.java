package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.Download;

/**
 * Posted while a download's bytes arrive.
 */
public class DownloadUpdate {

  /**
   * The live Download, whose counts keep changing after this is posted.
   */
  public final Download download;

  public DownloadUpdate(Download download) {
    this.download = download;
  }
}
