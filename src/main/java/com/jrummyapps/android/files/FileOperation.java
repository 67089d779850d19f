/*
 * Makes, deletes and moves files, trying plain java.io first and falling back to
 * ExternalStorageHelper's document access when the path is on removable storage. Each method
 * reports success as a boolean instead of throwing.
 */
package com.jrummyapps.android.files;

import androidx.documentfile.provider.DocumentFile;

import com.jrummyapps.android.files.external.ExternalStorageHelper;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations that try java.io first and reach files on removable storage through the storage
 * access framework ({@link ExternalStorageHelper}).
 */
public class FileOperation {

  public static boolean mkdir(File directory) {
    // mkdirs returns false for a folder that already exists, so an existing directory also counts
    // as success.
    if (directory.mkdirs() || directory.isDirectory()) {
      return true;
    }
    return Storage.isOnRemovableStorage(directory) && ExternalStorageHelper.getInstance().mkdirs(directory) != null;
  }

  public static boolean delete(File file) {
    // A file that is already gone counts as deleted.
    if (file.delete() || !file.exists()) {
      return true;
    }
    if (Storage.isOnRemovableStorage(file)) {
      DocumentFile document = ExternalStorageHelper.getInstance().findFile(file);
      return document != null && document.delete();
    }
    return false;
  }

  /**
   * Renames the file, or copies it and deletes the source when it cannot be renamed.
   */
  public static boolean move(File source, File destination) {
    if (source.renameTo(destination)) {
      return true;
    }
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(source);
      // A destination on removable storage is written through the helper's stream, because a plain
      // FileOutputStream cannot write there.
      out = Storage.isOnRemovableStorage(destination)
          ? ExternalStorageHelper.getInstance().getOutputStream(destination)
          : new FileOutputStream(destination);
      IoUtils.copy(in, out);
    } catch (IOException e) {
      // If the copy fails, the source is left in place and the move reports false.
      return false;
    } finally {
      IoUtils.closeQuietly(in);
      IoUtils.closeQuietly(out);
    }
    // The source is deleted only after the copy has finished and both streams are closed, and the
    // move's result is the result of that delete.
    return delete(source);
  }

  private FileOperation() {
    throw new AssertionError("no instances");
  }
}
