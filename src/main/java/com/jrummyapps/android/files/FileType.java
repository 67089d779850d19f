/*
 * Classifies a file by its extension, matched without regard to case against each constant's list.
 * Only fonts are recognised; anything else, including a null extension, is UNKNOWN.
 */
package com.jrummyapps.android.files;

import java.util.Locale;

/**
 * A file's type by its extension.
 */
public enum FileType {
  FONT("ttf", "otf", "ttc"),
  UNKNOWN;

  private final String[] extensions;

  FileType(String... extensions) {
    this.extensions = extensions;
  }

  public static FileType get(String extension) {
    // Locale.ROOT keeps lowercasing the same whatever the device language.
    String ext = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
    for (FileType type : values()) {
      for (String e : type.extensions) {
        if (e.equals(ext)) {
          return type;
        }
      }
    }
    return UNKNOWN;
  }
}
