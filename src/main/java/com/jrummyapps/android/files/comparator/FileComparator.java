package com.jrummyapps.android.files.comparator;

import com.jrummyapps.android.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders files for listing: when foldersFirst is set, folders always come before files, and
 * sortOrder then picks the key within each group.
 */
public class FileComparator implements Comparator<File>, FileSortOrder {

  public int sortOrder = 0;
  public boolean foldersFirst = true;

  /**
   * Sorts a list of files in place
   *
   * @param files        the list to sort
   * @param sortOrder    the sort order
   * @param foldersFirst sort folders before files
   */
  public static void sort(List<File> files, int sortOrder, boolean foldersFirst) {
    // The list is sorted in place and a new comparator is made for each call, so concurrent sorts
    // share no state.
    Collections.sort(files, new FileComparator().setSortOrder(sortOrder).setFoldersFirst(foldersFirst));
  }

  public FileComparator setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  public FileComparator setFoldersFirst(boolean foldersFirst) {
    this.foldersFirst = foldersFirst;
    return this;
  }

  @Override
  public int compare(File o1, File o2) {

    // Mixed pairs are settled here, before any key is compared, so a folder beats a file in every
    // sort order.
    // The size orders do so even without foldersFirst, as a folder's length is not its size.
    if (foldersFirst || sortOrder == 4 || sortOrder == 5) {
      boolean isDir1 = o1.isDirectory();
      boolean isDir2 = o2.isDirectory();
      if ((isDir1 || isDir2) && !(isDir1 && isDir2)) {
        // show folders above files
        return isDir1 ? -1 : 1;
      }
    }

    switch (sortOrder) {
      // An unknown sortOrder falls through to name ascending rather than failing.
      default:
      case 0: // name, ascending
        return AlphanumComparator.compare(o1.getName(), o2.getName());
      case 1: // name, descending
        return AlphanumComparator.compare(o2.getName(), o1.getName());
      case 2: // date, oldest first
        // Explicit comparisons rather than subtracting the longs, because the difference could
        // overflow an int.
        return o1.lastModified() > o2.lastModified() ? 1 : (o1.lastModified() < o2.lastModified() ? -1 : 0);
      case 3: // date, newest first
        return o1.lastModified() < o2.lastModified() ? 1 : (o1.lastModified() > o2.lastModified() ? -1 : 0);
      case 4: { // size, smallest first
        // sort a -> z if both are directories
        if (o1.isDirectory() && o2.isDirectory()) {
          return AlphanumComparator.compare(o1.getName(), o2.getName());
        }

        long l1 = o1.length();
        long l2 = o2.length();

        if (l1 > l2) {
          return 1;
        } else if (l1 < l2) {
          return -1;
        } else {
          // sort a -> z if both are the same size
          return AlphanumComparator.compare(o1.getName(), o2.getName());
        }
      }
      case 5: { // size, largest first
        // sort a -> z if both are directories
        if (o1.isDirectory() && o2.isDirectory()) {
          return AlphanumComparator.compare(o1.getName(), o2.getName());
        }

        long l1 = o1.length();
        long l2 = o2.length();

        if (l1 < l2) {
          return 1;
        } else if (l1 > l2) {
          return -1;
        } else {
          // sort a -> z if both are the same size
          return AlphanumComparator.compare(o1.getName(), o2.getName());
        }
      }
      case 6: { // extension, ascending
        // Directories go before files even when foldersFirst is false, since a directory's
        // extension carries no meaning.
        if (o2.isDirectory() && !o1.isDirectory()) {
          return 1;
        } else if (o1.isDirectory() && !o2.isDirectory()) {
          return -1;
        } else {
          return AlphanumComparator.compare(FileUtils.getExtension(o1.getName()), FileUtils.getExtension(o2.getName()));
        }
      }
      case 7: { // extension, descending
        if (o2.isDirectory() && !o1.isDirectory()) {
          return 1;
        } else if (o1.isDirectory() && !o2.isDirectory()) {
          return -1;
        } else {
          return AlphanumComparator.compare(FileUtils.getExtension(o2.getName()), FileUtils.getExtension(o1.getName()));
        }
      }
    }
  }
}
