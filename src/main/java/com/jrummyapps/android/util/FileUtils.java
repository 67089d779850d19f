package com.jrummyapps.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class FileUtils {

  /**
   * @return the text after the last dot of the name, or an empty string when it has none.
   */
  public static String getExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    // Example: archive.tar.gz gives "gz", and a name ending in a dot gives "".
    return dot == -1 ? "" : fileName.substring(dot + 1);
  }

  public static String getFilenameWithoutExtension(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // With dot <= 0, a name that starts with a dot stays whole: .nomedia stays .nomedia, while
    // a.b.txt gives a.b.
    return dot <= 0 ? name : name.substring(0, dot);
  }

  /**
   * @return the file's MD5 as hex, or null when it cannot be read.
   */
  public static String md5sum(File file) {
    // The digest stream feeds every byte read into the MD5.
    try (InputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"))) {
      byte[] buffer = new byte[8192];
      while (in.read(buffer) != -1) {
        // reading feeds the digest
      }
      return Strings.digestToHex(((DigestInputStream) in).getMessageDigest().digest());
    } catch (Exception e) {
      return null;
    }
  }

  public static void write(File file, String text) throws IOException {
    // This replaces the contents of an existing file.
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  public static boolean copyFile(File source, File destination) {
    try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
      IoUtils.copy(in, out);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Deletes the directory and everything in it.
   */
  public static boolean deleteDirectory(File directory) {
    // listFiles() returns null for a non-directory or an unreadable directory; then only the final
    // delete runs.
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          deleteDirectory(file);
        } else {
          file.delete();
        }
      }
    }
    // Only whether the top directory was removed is returned. The results of the inner deletes are
    // not checked.
    return directory.delete();
  }

  private FileUtils() {
    throw new AssertionError("no instances");
  }
}
