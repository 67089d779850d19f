package com.jrummyapps.android.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A mount from /proc/mounts.
 */
public class MountPoint {

  private final String mountPoint;

  MountPoint(String mountPoint) {
    this.mountPoint = mountPoint;
  }

  /**
   * @return the mount that holds the path: the one with the longest mount directory that contains it.
   * @throws IOException when /proc/mounts cannot be read.
   */
  public static MountPoint findMountPoint(String path) throws IOException {
    String absolute = new File(path).getAbsolutePath();
    MountPoint found = null;
    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // The fields are device, directory, type and options. Lines with fewer than two fields are
        // skipped.
        String[] fields = line.split(" ");
        if (fields.length < 2) continue;
        // Spaces and other characters in mount directories are octal escapes, such as \040.
        String dir = fields[1].replace("\\040", " ");
        // The trailing slash keeps /data from matching /database. The directory / holds every
        // path.
        boolean holds = dir.equals("/") || absolute.equals(dir) || absolute.startsWith(dir + "/");
        // With >=, a later line with the same directory wins. Example: for /sdcard/x, /sdcard is
        // chosen over /.
        if (holds && (found == null || dir.length() >= found.mountPoint.length())) {
          found = new MountPoint(dir);
        }
      }
    }
    // Returns null when no line matches.
    return found;
  }

  /**
   * @return the mount that holds the path, or null when it cannot be found.
   */
  public static MountPoint getMountPoint(String path) {
    try {
      // A read failure becomes null here.
      return findMountPoint(path);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * @return the mount directory.
   */
  public String getMountPoint() {
    return mountPoint;
  }
}
