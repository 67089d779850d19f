/*
 * Answers questions about storage volumes through the platform StorageManager, reached via App's
 * context, and reads free and total byte counts from a StatFs the caller supplies.
 */
package com.jrummyapps.android.storage;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.jrummyapps.android.app.App;

import java.io.File;

/**
 * Storage volume helpers.
 */
public class Storage {

  public static boolean isOnRemovableStorage(File file) {
    // getStorageVolume returns null when no volume holds the file; that case counts as not
    // removable.
    StorageVolume volume = getVolume(file);
    return volume != null && volume.isRemovable();
  }

  /**
   * @return the name of the volume that holds the file, such as "SD card", or its path.
   */
  public static String getStorageLabel(File file) {
    StorageVolume volume = getVolume(file);
    // Without a volume, the file's absolute path stands in for the label.
    return volume != null ? volume.getDescription(App.getContext()) : file.getAbsolutePath();
  }

  public static long getFreeSpace(StatFs statFs) {
    return statFs.getAvailableBytes();
  }

  public static long getTotalSpace(StatFs statFs) {
    return statFs.getTotalBytes();
  }

  private static StorageVolume getVolume(File file) {
    StorageManager storageManager = (StorageManager) App.getContext().getSystemService(Context.STORAGE_SERVICE);
    return storageManager.getStorageVolume(file);
  }

  private Storage() {
    throw new AssertionError("no instances");
  }
}
