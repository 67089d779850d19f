package com.jrummyapps.android.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * A file's type, mode and owner, as ls shows them.
 */
public class FilePermission {

  /** 'd' for a directory, 'l' for a link, '-' for a file. */
  public final char type;
  /** The nine rwx characters, such as "rwxr-xr-x" (s and t for the special bits). */
  public final String permissions;
  /** The octal mode, such as "0644". */
  public final String mode;
  public final int uid;
  public final int gid;

  FilePermission(char type, int mode, int uid, int gid) {
    this.type = type;
    // Keeps only the low twelve bits (special plus rwx) and drops the type bits. 0100644 gives
    // "0644", 04755 gives "4755".
    this.mode = String.format("%04o", mode & 07777);
    this.permissions = toRwx(mode);
    this.uid = uid;
    this.gid = gid;
  }

  /**
   * @return the file's permission, or null when it cannot be read.
   */
  static FilePermission read(File file) {
    Path path = file.toPath();
    try {
      // NOFOLLOW_LINKS reports a link's own mode and owner, not its target's. Without the unix
      // view, getAttribute throws UnsupportedOperationException, and null is returned.
      int mode = (Integer) Files.getAttribute(path, "unix:mode", LinkOption.NOFOLLOW_LINKS);
      int uid = (Integer) Files.getAttribute(path, "unix:uid", LinkOption.NOFOLLOW_LINKS);
      int gid = (Integer) Files.getAttribute(path, "unix:gid", LinkOption.NOFOLLOW_LINKS);
      char type = Files.isSymbolicLink(path) ? 'l' : Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? 'd' : '-';
      return new FilePermission(type, mode, uid, gid);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  public String getUidName() {
    return AndroidFilesystemConfig.getNameForUid(uid);
  }

  public String getGidName() {
    return AndroidFilesystemConfig.getNameForUid(gid);
  }

  /**
   * @param rwx nine characters such as "rwsr-xr-x"
   * @return the four octal digits, such as "4755".
   */
  public static String toOctalString(String rwx) {
    // Needs at least nine characters; shorter input throws StringIndexOutOfBoundsException.
    // "rwsr-xr-x" gives "4755"; "rwSr--r--" gives "4644", because capital S sets only the special
    // bit.
    int special = 0;
    int[] digits = new int[3];
    for (int i = 0; i < 9; i++) {
      char c = rwx.charAt(i);
      // Position alone picks the bit (4, 2, 1 within each triad). Any of r, w, x, s or t there
      // sets it.
      int bit = 4 >> (i % 3);
      if (c == 'r' || c == 'w' || c == 'x' || c == 's' || c == 't') {
        digits[i / 3] |= bit;
      }
      if (c == 's' || c == 'S' || c == 't' || c == 'T') {
        // The owner triad maps to setuid (4), group to setgid (2), and others to sticky (1).
        special |= 4 >> (i / 3);
      }
    }
    return "" + special + digits[0] + digits[1] + digits[2];
  }

  private static String toRwx(int mode) {
    char[] rwx = "rwxrwxrwx".toCharArray();
    for (int i = 0; i < 9; i++) {
      // 0400 >> i walks the bits from owner read (0400) down to others execute (01).
      if ((mode & (0400 >> i)) == 0) {
        rwx[i] = '-';
      }
    }
    // As ls does: lower case when execute is also set, upper case when it is not.
    if ((mode & 04000) != 0) rwx[2] = rwx[2] == 'x' ? 's' : 'S';
    if ((mode & 02000) != 0) rwx[5] = rwx[5] == 'x' ? 's' : 'S';
    if ((mode & 01000) != 0) rwx[8] = rwx[8] == 'x' ? 't' : 'T';
    return new String(rwx);
  }
}
