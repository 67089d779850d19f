package com.jrummyapps.android.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * MIME types by file extension.
 */
public class MimeTypes {

  private static final MimeTypes INSTANCE = new MimeTypes();

  public static MimeTypes getInstance() {
    return INSTANCE;
  }

  /**
   * @return the file's MIME type, or "application/octet-stream" for an unknown extension.
   */
  public String getType(File file) {
    // Lower-cased because MimeTypeMap matches lower-case extensions: PHOTO.JPG looks up "jpg". A
    // name without a dot looks up "".
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        FileUtils.getExtension(file.getName()).toLowerCase(Locale.ROOT));
    return type != null ? type : "application/octet-stream";
  }
}
