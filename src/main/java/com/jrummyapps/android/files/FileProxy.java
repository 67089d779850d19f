package com.jrummyapps.android.files;

/**
 * A file's attributes, for files that are not java.io.File objects.
 */
public interface FileProxy {

  /**
   * These match java.io.File's own signatures, so a File subclass such as LocalFile implements
   * them with no extra code.
   */
  boolean isDirectory();

  String getName();

  long lastModified();

  long length();
}
