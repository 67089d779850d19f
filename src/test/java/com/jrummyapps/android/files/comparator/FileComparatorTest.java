package com.jrummyapps.android.files.comparator;

import static org.junit.Assert.assertEquals;

import com.jrummyapps.android.files.FileProxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileComparatorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** name, size, last modified; "dir" is a folder. */
  private static final Object[][] FILES = {
      {"file10.txt", 30, 1000L}, {"file2.zip", 10, 3000L}, {"dir", 0, 2000L}, {"File3.apk", 20, 4000L}};

  private static final String[][] EXPECTED = {
      {"dir", "file2.zip", "File3.apk", "file10.txt"},
      {"dir", "file10.txt", "File3.apk", "file2.zip"},
      {"dir", "file10.txt", "file2.zip", "File3.apk"},
      {"dir", "File3.apk", "file2.zip", "file10.txt"},
      {"dir", "file2.zip", "File3.apk", "file10.txt"},
      {"dir", "file10.txt", "File3.apk", "file2.zip"},
      {"dir", "File3.apk", "file10.txt", "file2.zip"},
      {"dir", "file2.zip", "file10.txt", "File3.apk"}};

  /** Without folders first, a folder takes its place by name and date (its size is the file system's). */
  private static final String[][] MIXED = {
      {"dir", "file2.zip", "File3.apk", "file10.txt"},
      {"file10.txt", "File3.apk", "file2.zip", "dir"},
      {"file10.txt", "dir", "file2.zip", "File3.apk"},
      {"File3.apk", "file2.zip", "dir", "file10.txt"}};

  private List<File> files() throws IOException {
    List<File> files = new ArrayList<>();
    for (Object[] f : FILES) {
      File file = new File(folder.getRoot(), (String) f[0]);
      if (f[0].equals("dir")) {
        file.mkdir();
      } else {
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(new byte[(int) f[1]]);
        }
      }
      file.setLastModified((long) f[2]);
      files.add(file);
    }
    return files;
  }

  private static List<String> names(List<? extends Object> files) {
    List<String> names = new ArrayList<>();
    for (Object f : files) {
      names.add(f instanceof File ? ((File) f).getName() : ((FileProxy) f).getName());
    }
    return names;
  }

  private static FileProxy proxy(File file) {
    return new FileProxy() {
      @Override public boolean isDirectory() {
        return file.isDirectory();
      }

      @Override public String getName() {
        return file.getName();
      }

      @Override public long lastModified() {
        return file.lastModified();
      }

      @Override public long length() {
        return file.length();
      }
    };
  }

  @Test
  public void sortsFilesAndProxiesInAllEightOrders() throws IOException {
    List<File> files = files();
    for (int order = 0; order < 8; order++) {
      List<FileProxy> proxies = new ArrayList<>();
      for (File f : files) proxies.add(proxy(f));
      FileComparator.sort(files, order, true);
      FileProxyComparator.sort(proxies, order, true);
      assertEquals("order " + order, Arrays.asList(EXPECTED[order]), names(files));
      assertEquals("proxy order " + order, Arrays.asList(EXPECTED[order]), names(proxies));
    }
  }

  @Test
  public void withoutFoldersFirst() throws IOException {
    List<File> files = files();
    for (int order = 0; order < MIXED.length; order++) {
      List<FileProxy> proxies = new ArrayList<>();
      for (File f : files) proxies.add(proxy(f));
      FileComparator.sort(files, order, false);
      FileProxyComparator.sort(proxies, order, false);
      assertEquals("order " + order, Arrays.asList(MIXED[order]), names(files));
      assertEquals("proxy order " + order, Arrays.asList(MIXED[order]), names(proxies));
    }
  }

  /** A file or folder whose length is the given one, as a file system may report for a folder. */
  private static File entry(String name, boolean dir, long length) {
    return new File(name) {
      @Override public boolean isDirectory() {
        return dir;
      }

      @Override public long length() {
        return length;
      }
    };
  }

  @Test
  public void sizeOrdersWithoutFoldersFirstKeepFoldersAboveFiles() {
    List<File> input = Arrays.asList(entry("c", false, 50), entry("a", true, 4096), entry("d", false, 10), entry("b", true, 0));
    String[][] expected = {{"a", "b", "d", "c"}, {"a", "b", "c", "d"}};
    for (int turn = 0; turn < 2; turn++) {
      Collections.reverse(input);
      for (int order = 4; order <= 5; order++) {
        List<File> files = new ArrayList<>(input);
        List<FileProxy> proxies = new ArrayList<>();
        for (File f : files) proxies.add(proxy(f));
        FileComparator.sort(files, order, false);
        FileProxyComparator.sort(proxies, order, false);
        assertEquals("order " + order, Arrays.asList(expected[order - 4]), names(files));
        assertEquals("proxy order " + order, Arrays.asList(expected[order - 4]), names(proxies));
      }
    }
  }

  @Test
  public void alphanumComparesDigitRunsAsNumbers() {
    assertEquals(-1, Integer.signum(AlphanumComparator.compare("file2", "file10")));
    assertEquals(1, Integer.signum(AlphanumComparator.compare("b1", "a20")));
    assertEquals(-1, Integer.signum(AlphanumComparator.compare("file", "file1")));
    assertEquals(0, AlphanumComparator.compare("File7", "file7"));
  }
}
