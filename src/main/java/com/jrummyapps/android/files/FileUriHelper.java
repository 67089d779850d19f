package com.jrummyapps.android.files;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUriHelper {

  /**
   * Resolves a Uri to a file.
   *
   * @param uri  a file or content Uri
   * @param copy false for the real file, which the provider must expose as a readable path; true
   *             to copy the content into the app's cache.
   * @return the file, or null when the provider exposes no readable path.
   * @throws IOException when the content cannot be copied.
   */
  public static File getFileFromUri(Uri uri, boolean copy) throws IOException {
    // File Uris become their path directly, with no readability check and no copy, whatever copy
    // says.
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return new File(uri.getPath());
    }
    ContentResolver resolver = App.getContext().getContentResolver();
    if (!copy) {
      // Providers without the MediaStore DATA column give null here, and so does the method.
      String path = query(resolver, uri, MediaStore.MediaColumns.DATA);
      File file = path == null ? null : new File(path);
      return file != null && file.canRead() ? file : null;
    }
    String name = query(resolver, uri, OpenableColumns.DISPLAY_NAME);
    // Only the last name segment is kept, so the copy lands directly in the cache directory. A
    // copy with the same name overwrites the earlier one.
    File file = new File(App.getContext().getCacheDir(), new File(name != null ? name : uri.getLastPathSegment()).getName());
    InputStream in = resolver.openInputStream(uri);
    if (in == null) {
      throw new IOException("Cannot open " + uri);
    }
    OutputStream out = new FileOutputStream(file);
    try {
      IoUtils.copy(in, out);
    } finally {
      IoUtils.closeQuietly(in);
      IoUtils.closeQuietly(out);
    }
    return file;
  }

  private static String query(ContentResolver resolver, Uri uri, String column) {
    // Try-with-resources closes the cursor, which may be null when the provider returns nothing.
    try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        // getColumnIndex gives -1 when the provider left the column out of its result.
        int index = cursor.getColumnIndex(column);
        return index == -1 ? null : cursor.getString(index);
      }
    } catch (RuntimeException e) {
      // the provider does not know the column
    }
    return null;
  }

  private FileUriHelper() {
    throw new AssertionError("no instances");
  }
}
