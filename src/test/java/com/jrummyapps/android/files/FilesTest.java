package com.jrummyapps.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.storage.MountPoint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() {
    App.init(RuntimeEnvironment.getApplication());
  }

  @Test
  public void fileOperationOnAnOrdinaryPath() throws Exception {
    File dir = new File(folder.getRoot(), "a/b");
    assertTrue(FileOperation.mkdir(dir));
    assertTrue(dir.isDirectory());
    File source = new File(dir, "x.ttf");
    Files.write(source.toPath(), "font".getBytes(StandardCharsets.UTF_8));
    File destination = new File(folder.getRoot(), "y.ttf");
    assertTrue(FileOperation.move(source, destination));
    assertFalse(source.exists());
    assertEquals("font", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
    assertTrue(FileOperation.delete(destination));
    assertFalse(destination.exists());
    assertFalse(FileOperation.delete(folder.getRoot()));
  }

  @Test
  public void mountPointHoldingAPath() {
    assertEquals("/dev/shm", MountPoint.getMountPoint("/dev/shm/some/file").getMountPoint());
    assertEquals("/proc", MountPoint.getMountPoint("/proc/self").getMountPoint());
    assertEquals("/", MountPoint.getMountPoint("/no-such-dir/x").getMountPoint());
  }

  @Test
  public void shellCommandsRunThroughSu() throws Exception {
    assertTrue(RootTools.isRootAvailable());
    assertTrue(RootTools.isAccessGiven());
    LocalFile source = new LocalFile(folder.newFile("it's a.ttf"));
    Files.write(source.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
    LocalFile copy = new LocalFile(folder.getRoot(), "copy.ttf");
    assertTrue(ShellCommand.cp(source, copy));
    assertEquals("abc", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

    assertTrue(ShellCommand.chmod("0751", copy));
    assertTrue(ShellCommand.chown(1000, 1023, copy));
    FilePermission permission = copy.getFilePermission();
    assertEquals("0751", permission.mode);
    assertEquals("rwxr-x--x", permission.permissions);
    assertEquals('-', permission.type);
    assertEquals("system", permission.getUidName());
    assertEquals("media_rw", permission.getGidName());
    assertTrue(ShellCommand.chown("root", "root", copy));
    assertEquals(0, copy.getFilePermission().uid);

    assertFalse(ShellCommand.cp(new File(folder.getRoot(), "missing"), copy));
    assertTrue(ShellCommand.rm(copy));
    assertFalse(copy.exists());
    assertNull(copy.getFilePermission());
    assertEquals('d', new LocalFile(folder.getRoot()).getFilePermission().type);
  }

  @Test
  public void permissionRules() {
    assertEquals("0755", FilePermission.toOctalString("rwxr-xr-x"));
    assertEquals("4755", FilePermission.toOctalString("rwsr-xr-x"));
    assertEquals("1644", FilePermission.toOctalString("rw-r--r-T"));
    assertEquals("u0_a12", AndroidFilesystemConfig.getNameForUid(10012));
    assertEquals("u10_system", AndroidFilesystemConfig.getNameForUid(1001000));
    assertEquals("u0_i3", AndroidFilesystemConfig.getNameForUid(99003));
    assertEquals("5000", AndroidFilesystemConfig.getNameForUid(5000));
  }

  @Test
  public void localFileSurvivesAParcelAndHasTypeAndUri() {
    LocalFile file = new LocalFile("/system/fonts", "Roboto-Regular.TTF");
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(file, 0);
    parcel.setDataPosition(0);
    LocalFile read = parcel.readParcelable(LocalFile.class.getClassLoader());
    assertEquals(file, read);
    assertEquals("/system/fonts/Roboto-Regular.TTF", read.path);
    assertEquals(FileType.FONT, read.getFileType());
    assertEquals(FileType.UNKNOWN, new LocalFile("/a.txt").getFileType());
    assertEquals("content", read.getUri().getScheme());
    assertArrayEquals(new String[]{"com.jrummy.font.installer.free.fileprovider"}, new String[]{read.getUri().getAuthority()});
  }
}
