/*
 * Compares two strings one chunk at a time, where a chunk is the longest run of only digits or
 * only non-digits starting at the current position.
 */
package com.jrummyapps.android.files.comparator;

import java.math.BigInteger;

/**
 * Natural order of strings: runs of digits compare as numbers, so "file2" comes before "file10".
 */
public class AlphanumComparator {

  public static int compare(String a, String b) {
    int i = 0, j = 0;
    while (i < a.length() && j < b.length()) {
      String chunkA = chunk(a, i);
      String chunkB = chunk(b, j);
      i += chunkA.length();
      j += chunkB.length();
      int result;
      if (Character.isDigit(chunkA.charAt(0)) && Character.isDigit(chunkB.charAt(0))) {
        // BigInteger compares digit runs of any length by value without overflow, so "10" sorts
        // after "9", and "007" ties with "7".
        result = new BigInteger(chunkA).compareTo(new BigInteger(chunkB));
      } else {
        // A text chunk compared against a digit chunk, or against another text chunk, is ordered
        // without regard to case.
        result = chunkA.compareToIgnoreCase(chunkB);
      }
      if (result != 0) {
        return result;
      }
    }
    // When one string runs out first, the string with characters left sorts after, so "file" comes
    // before "file2".
    return (a.length() - i) - (b.length() - j);
  }

  private static String chunk(String s, int start) {
    boolean digit = Character.isDigit(s.charAt(start));
    int end = start + 1;
    while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
      end++;
    }
    return s.substring(start, end);
  }

  private AlphanumComparator() {
    throw new AssertionError("no instances");
  }
}
