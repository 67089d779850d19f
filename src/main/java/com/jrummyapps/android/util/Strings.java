/*
 * Computes digests, renders bytes as lower-case hex through the HEX table, capitalizes text and
 * tests containment without regard to case.
 */
package com.jrummyapps.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Strings {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * @return the digest of the data with the algorithm, such as "MD5".
   */
  public static byte[] getChecksum(byte[] data, String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (NoSuchAlgorithmException e) {
      // An unknown algorithm name is treated as a caller error, so the checked exception becomes
      // an unchecked one.
      throw new IllegalArgumentException(e);
    }
  }

  public static String digestToHex(byte[] digest) {
    char[] chars = new char[digest.length * 2];
    for (int i = 0; i < digest.length; i++) {
      // The mask undoes sign extension of negative bytes: byte 0xAB is -85, -85 >> 4 is -6, and -6
      // & 0xF is 10, giving 'a'; the low nibble gives 'b'.
      chars[i * 2] = HEX[(digest[i] >> 4) & 0xF];
      chars[i * 2 + 1] = HEX[digest[i] & 0xF];
    }
    return new String(chars);
  }

  /**
   * @return the text with its first letter upper-case.
   */
  public static String capitalize(String text) {
    if (text == null || text.isEmpty()) return text;
    // Only the first char is changed, using the device locale; null and empty text come back
    // unchanged.
    return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
  }

  public static boolean containsIgnoreCase(String text, String search) {
    if (text == null || search == null) return false;
    return text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
  }

  private Strings() {
    throw new AssertionError("no instances");
  }
}
