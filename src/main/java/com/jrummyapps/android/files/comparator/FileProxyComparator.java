package com.jrummyapps.android.files.comparator;

import com.jrummyapps.android.files.FileProxy;
import com.jrummyapps.android.util.FileUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The same ordering rules as FileComparator, applied to FileProxy, so both kinds of list sort the
 * same way.
 */
public class FileProxyComparator implements Comparator<FileProxy>, FileSortOrder {

  public int sortOrder = 0;
  public boolean foldersFirst = true;

  /**
   * Sorts a list of files in place
   *
   * @param files        the list to sort
   * @param sortOrder    the sort order
   * @param foldersFirst sort folders before files
   */
  public static void sort(List<? extends FileProxy> files, int sortOrder, boolean foldersFirst) {
    // Accepts lists of any FileProxy subtype and sorts them in place with a fresh comparator.
    Collections.sort(files, new FileProxyComparator().setSortOrder(sortOrder).setFoldersFirst(foldersFirst));
  }

  public FileProxyComparator setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  public FileProxyComparator setFoldersFirst(boolean foldersFirst) {
    this.foldersFirst = foldersFirst;
    return this;
  }

  @Override
  public int compare(FileProxy o1, FileProxy o2) {

    // Mixed folder and file pairs are decided before the sort key, so folders lead whatever
    // sortOrder is.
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
      // Any sortOrder outside 0 to 7 is treated as name ascending.
      default:
      case 0: // name, ascending
        return AlphanumComparator.compare(o1.getName(), o2.getName());
      case 1: // name, descending
        return AlphanumComparator.compare(o2.getName(), o1.getName());
      case 2: // date, oldest first
        // Uses comparisons instead of subtraction to avoid overflow when the long timestamps are
        // cut to an int.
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
        // Directories sort before files regardless of foldersFirst, and the extension is compared
        // only between entries of the same kind.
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
