package com.jrummyapps.android.exceptions;

/**
 * Thrown for a file that is not an APK the package manager can read.
 */
public class InvalidApkException extends Exception {

  /**
   * Checked, so every caller must handle a file that is not a readable APK.
   */
  public InvalidApkException(String message) {
    super(message);
  }
}
