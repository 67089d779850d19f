/*
 * Stand-in for the maker's TrueType parser library (com.jaredrummler:truetypeparser), which no
 * registry serves. Written here from its callers: it reads a TrueType/OpenType font's table
 * directory, the full name (name id 4) from the 'name' table and usWeightClass from 'OS/2'.
 */
package com.jaredrummler.truetypeparser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class TTFFile {

  private static final int NAME_ID_FULL_NAME = 4;

  private final String fullName;
  private final int weightClass;

  private TTFFile(String fullName, int weightClass) {
    this.fullName = fullName;
    this.weightClass = weightClass;
  }

  /**
   * Reads the font file.
   *
   * @throws IOException when it cannot be read or is no TrueType/OpenType font.
   */
  public static TTFFile open(File file) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      int version = in.readInt();
      if (version != 0x00010000 && version != 0x4F54544F /* OTTO */ && version != 0x74727565 /* true */) {
        throw new IOException("Not a TrueType or OpenType font: " + file);
      }
      int numTables = in.readUnsignedShort();
      in.skipBytes(6);
      long nameOffset = -1;
      long os2Offset = -1;
      for (int i = 0; i < numTables; i++) {
        byte[] tag = new byte[4];
        in.readFully(tag);
        in.skipBytes(4);
        long offset = in.readInt() & 0xFFFFFFFFL;
        in.skipBytes(4);
        String name = new String(tag, StandardCharsets.ISO_8859_1);
        if (name.equals("name")) {
          nameOffset = offset;
        } else if (name.equals("OS/2")) {
          os2Offset = offset;
        }
      }
      if (nameOffset < 0) {
        throw new IOException("No 'name' table in " + file);
      }
      int weightClass = 400;
      if (os2Offset >= 0) {
        in.seek(os2Offset + 4);
        weightClass = in.readUnsignedShort();
      }
      return new TTFFile(readFullName(in, nameOffset), weightClass);
    }
  }

  /** The full name, preferring a Windows Unicode English record, then any Unicode one, then Mac Roman. */
  private static String readFullName(RandomAccessFile in, long tableOffset) throws IOException {
    in.seek(tableOffset + 2);
    int count = in.readUnsignedShort();
    long storage = tableOffset + in.readUnsignedShort();
    String best = null;
    int bestScore = -1;
    for (int i = 0; i < count; i++) {
      in.seek(tableOffset + 6 + i * 12L);
      int platformId = in.readUnsignedShort();
      int encodingId = in.readUnsignedShort();
      int languageId = in.readUnsignedShort();
      int nameId = in.readUnsignedShort();
      int length = in.readUnsignedShort();
      int offset = in.readUnsignedShort();
      if (nameId != NAME_ID_FULL_NAME) continue;
      boolean unicode = platformId == 0 || (platformId == 3 && (encodingId == 1 || encodingId == 10));
      int score = platformId == 3 && languageId == 0x409 ? 3 : unicode ? 2 : platformId == 1 && encodingId == 0 ? 1 : 0;
      if (score <= bestScore || score == 0) continue;
      byte[] bytes = new byte[length];
      in.seek(storage + offset);
      in.readFully(bytes);
      best = new String(bytes, unicode ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
      bestScore = score;
    }
    if (best == null) {
      throw new IOException("No full name in the font");
    }
    return best;
  }

  public String getFullName() {
    return fullName;
  }

  public int getWeightClass() {
    return weightClass;
  }
}
