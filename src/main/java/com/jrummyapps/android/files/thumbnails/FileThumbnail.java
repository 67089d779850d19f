/*
 * Builds a file icon by drawing the upper-cased extension as text on a circle, coloured by the
 * file's MIME type. One shared instance holds one Creator, and each getDrawable call makes new
 * drawables.
 */
package com.jrummyapps.android.files.thumbnails;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.drawable.CircleDrawable;
import com.jrummyapps.android.drawable.TextDrawable;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.MimeTypes;

import java.io.File;
import java.util.Locale;

/**
 * Icons for files by type: the extension on a circle coloured by the kind of file.
 */
public class FileThumbnail {

  private static final FileThumbnail INSTANCE = new FileThumbnail();

  public static FileThumbnail getInstance() {
    return INSTANCE;
  }

  private final Creator creator = new Creator();

  public Creator getCreator() {
    return creator;
  }

  public static class Creator {

    public Drawable getDrawable(File file) {
      // Locale.ROOT keeps upper-casing the same whatever the device language.
      String extension = FileUtils.getExtension(file.getName()).toUpperCase(Locale.ROOT);
      int color = colorOf(MimeTypes.getInstance().getType(file));
      // A file with no extension is labelled "?", and the same colour is used for the text
      // background and again for CircleDrawable.
      TextDrawable text = new TextDrawable(App.getContext(), extension.isEmpty() ? "?" : extension).setBackgroundColor(color);
      return new CircleDrawable(text, color, Color.TRANSPARENT);
    }

    private static int colorOf(String mimeType) {
      // The checks run in order and the first match wins, so an archive type containing "zip" gets
      // its colour only if it has none of the earlier prefixes, and any other type falls through
      // to the last colour.
      if (mimeType.startsWith("image/")) return 0xFF43A047;
      if (mimeType.startsWith("audio/")) return 0xFFFB8C00;
      if (mimeType.startsWith("video/")) return 0xFFE53935;
      if (mimeType.startsWith("text/")) return 0xFF1E88E5;
      if (mimeType.contains("zip")) return 0xFF6D4C41;
      return 0xFF757575;
    }
  }
}
