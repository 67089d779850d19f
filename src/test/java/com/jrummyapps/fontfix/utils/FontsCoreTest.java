/*
 * Covers font parsing and naming, system font backups and restores, catalogue loading, pack
 * downloads and the Worker base class. Each test runs against the staged device fonts and a local
 * catalogue server started in setUp and stopped in tearDown. The two subscriber methods collect
 * DeletedFontBackupEvent and FinishedLoadPackageEvent into one list while the instance is
 * registered on the default EventBus. Background tasks report through completion listeners or
 * events, which the tests wait for with TestUtil.await.
 */
package com.jrummyapps.fontfix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.jrummyapps.fontfix.TestUtil.await;

import android.os.Looper;

import com.jaredrummler.truetypeparser.TTFFile;
import com.jrummyapps.android.app.App;
import com.jrummyapps.fontfix.TestUtil;
import com.jrummyapps.fontfix.events.DeletedFontBackupEvent;
import com.jrummyapps.fontfix.events.FinishedLoadPackageEvent;
import com.jrummyapps.fontfix.models.FontBackup;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.models.SystemFontFile;
import com.jrummyapps.fontfix.work.Worker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import fontcatalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontsCoreTest {

  /**
   * Filled by both subscribers in arrival order; tests wait for it to become non-empty as the sign
   * that a background task has posted its event.
   */
  private final List<Object> events = new ArrayList<>();
  private CatalogueServer server;

  @Subscribe
  public void on(DeletedFontBackupEvent event) {
    events.add(event);
  }

  @Subscribe
  public void on(FinishedLoadPackageEvent event) {
    events.add(event);
  }

  @Before
  public void setUp() throws IOException {
    App.init(RuntimeEnvironment.getApplication());
    server = TestUtil.startCatalogue(null);
    EventBus.getDefault().register(this);
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
    server.stop();
  }

  /**
   * Reference fonts are read from the catalogue server's DEJAVU directory.
   */
  private static File dejavu(String name) {
    return new File(CatalogueServer.DEJAVU, name);
  }

  @Test
  public void trueTypeNameAndWeight() throws IOException {
    TTFFile bold = TTFFile.open(dejavu("DejaVuSans-Bold.ttf"));
    assertEquals("DejaVu Sans Bold", bold.getFullName());
    assertEquals(700, bold.getWeightClass());
    // Weight classes follow the usual OpenType scale: 700 for bold, 200 for extra light.
    assertEquals(200, TTFFile.open(dejavu("DejaVuSans-ExtraLight.ttf")).getWeightClass());
    // A text file with a .ttf suffix must make open throw IOException; reaching fail() means it
    // was accepted.
    File text = File.createTempFile("notes", ".ttf");
    Files.write(text.toPath(), "just some text, no font tables".getBytes());
    try {
      TTFFile.open(text);
      fail();
    } catch (IOException expected) {
      // not a font
    }
  }

  @Test
  public void weightStringsAndNames() throws IOException {
    // The variant text is built from the weight plus "italic" for slanted faces, with 400 written
    // as "regular" or left off: 700 gives "700", 400 oblique gives "italic", 700 oblique gives
    // "700italic".
    assertEquals(new SystemFontFile("DejaVuSans.ttf", "DejaVu Sans", "regular"), FontUtils.from(dejavu("DejaVuSans.ttf")));
    assertEquals("700", FontUtils.from(dejavu("DejaVuSans-Bold.ttf")).variant);
    assertEquals("italic", FontUtils.from(dejavu("DejaVuSans-Oblique.ttf")).variant);
    assertEquals("700italic", FontUtils.from(dejavu("DejaVuSans-BoldOblique.ttf")).variant);
    // Parsing goes the other way: "italic" has no number and counts as 400, "500italic" gives 500,
    // and a word such as "bold" gives -1.
    assertEquals(400, FontUtils.getWeightClass("italic"));
    assertEquals(500, FontUtils.getWeightClass("500italic"));
    assertEquals(-1, FontUtils.getWeightClass("bold"));
    assertEquals("Bold", FontUtils.getVariantDisplayName(700));
    assertEquals("Normal", FontUtils.getVariantDisplayName(400));
    // A weight with no name, such as 960, is shown as its number.
    assertEquals("960", FontUtils.getVariantDisplayName(960));
    // The staged Roboto-Bold.ttf holds a DejaVu font, so the listing must read names from the file
    // contents.
    assertTrue(FontUtils.getSystemFontFiles().contains(
        new SystemFontFile("Roboto-Bold.ttf", "DejaVu Sans Bold", "700")));
  }

  @Test
  public void backupsAreWrittenListedDeletedAndRestored() throws Exception {
    // The second argument is the backup's timestamp; getBackups is expected to list the newer one
    // (2000) before the older one (1000).
    assertTrue(FontBackupHelper.backup("Roboto-Regular.ttf", 1000L));
    assertTrue(FontBackupHelper.backup("Roboto-Bold.ttf", 2000L));
    assertTrue(FontBackupHelper.hasBackup("Roboto-Bold.ttf"));
    assertFalse(FontBackupHelper.hasBackup("Roboto-Thin.ttf"));
    ArrayList<FontBackup> backups = FontBackupHelper.getBackups();
    assertEquals(2, backups.size());
    FontBackup newest = backups.get(0);
    assertEquals("Roboto-Bold.ttf", newest.filename);
    assertEquals("DejaVu Sans Bold", newest.fontname);
    assertEquals(Long.valueOf(2000L), newest.timestamp);
    assertEquals("/system/fonts/Roboto-Bold.ttf", newest.path);
    // The md5 is expected as 32 hex characters, that is 128 bits.
    assertEquals(32, newest.md5.length());
    assertArrayEquals(Files.readAllBytes(dejavu("DejaVuSans-Bold.ttf").toPath()), Files.readAllBytes(newest.getTtf().toPath()));
    // Each backup keeps a JSON file named after the font file minus .ttf, next to the copied
    // bytes.
    assertTrue(new File(newest.getTtf().getParentFile(), "Roboto-Bold.json").isFile());

    // Restore puts the backed-up font back over the one in /system/fonts, through root.
    Files.copy(dejavu("DejaVuSerif.ttf").toPath(), new File("/system/fonts/Roboto-Bold.ttf").toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    AtomicReference<Boolean> restored = new AtomicReference<>();
    new FontBackupHelper.RestoreFontBackup(newest).setOnCompleteListener((result, error) -> restored.set(result)).runInBackground();
    await(() -> restored.get() != null);
    assertTrue(restored.get());
    assertEquals("DejaVu Sans Bold", TTFFile.open(new File("/system/fonts/Roboto-Bold.ttf")).getFullName());

    // Deletes the older backup; no event has arrived earlier in this test, so the first event must
    // be the delete's.
    new FontBackupHelper.DeleteFontBackup(backups.get(1)).runInBackground();
    await(() -> !events.isEmpty());
    DeletedFontBackupEvent deleted = (DeletedFontBackupEvent) events.get(0);
    assertTrue(deleted.success);
    assertEquals(backups.get(1), deleted.backup);
    // The event carries the deleted backup and a success flag, and the listing drops from 2 to 1.
    assertEquals(1, FontBackupHelper.getBackups().size());
  }

  @Test
  public void catalogueIsLoadedAndABadAddressReportsAnError() throws Exception {
    AtomicReference<ArrayList<FontInfo>> fonts = new AtomicReference<>();
    FontInfoLoader loader = new FontInfoLoader(FontApi.getFontsUrl(false));
    loader.setRefresh(true);
    loader.setOnCompleteListener((result, error) -> fonts.set(result));
    loader.runInBackground();
    await(() -> fonts.get() != null);
    // Expected contents of the stub catalogue: 12 entries, with the fields of the entries at
    // indexes 2 and 10 checked below.
    assertEquals(12, fonts.get().size());
    FontInfo lato = fonts.get().get(2);
    assertEquals("Lato", lato.name);
    assertEquals(Integer.valueOf(3), lato.rank);
    assertEquals(List.of("sans-serif"), lato.categories);
    assertEquals("regular", lato.getPreferredVariant());
    assertNull(fonts.get().get(10).rank);
    assertEquals("700", fonts.get().get(10).getPreferredVariant());

    AtomicReference<Exception> failure = new AtomicReference<>();
    // A path the server does not serve should reach the listener as an IOException in the error
    // argument.
    FontInfoLoader bad = new FontInfoLoader(server.getBaseUrl() + "/missing.json");
    bad.setRefresh(true);
    bad.setOnCompleteListener((result, error) -> failure.set(error));
    bad.runInBackground();
    await(() -> failure.get() != null);
    assertTrue(failure.get() instanceof IOException);
  }

  @Test
  public void packFontsAreDownloaded() throws Exception {
    AtomicReference<ArrayList<FontInfo>> fonts = new AtomicReference<>();
    FontInfoLoader loader = new FontInfoLoader(FontApi.getExclusiveFontsUrl());
    loader.setOnCompleteListener((result, error) -> fonts.set(result));
    loader.runInBackground();
    await(() -> fonts.get() != null);
    // None of the pack's font files may exist yet, so the checks after the download prove that the
    // download wrote them.
    for (FontInfo font : fonts.get()) {
      assertFalse(font.getFontFile().exists());
    }
    // The downloader reports completion only through a FinishedLoadPackageEvent on the EventBus.
    new PackageFontsDownloader(fonts.get()).runInBackground();
    await(() -> !events.isEmpty());
    assertTrue(events.get(0) instanceof FinishedLoadPackageEvent);
    assertEquals("DejaVu Serif", TTFFile.open(fonts.get().get(1).getFontFile()).getFullName());
    assertTrue(fonts.get().get(0).getFontFile().length() > 0);
  }

  @Test
  public void workerReportsOnTheMainThread() throws Exception {
    AtomicReference<String> finished = new AtomicReference<>();
    AtomicReference<Object[]> completed = new AtomicReference<>();
    // execute must run off the main thread and onFinished on it, and the completion listener then
    // gets the result with a null error.
    new Worker<String>() {
      @Override public String execute() {
        assertFalse(Looper.getMainLooper().isCurrentThread());
        return "done";
      }

      @Override public void onFinished(String result) {
        assertTrue(Looper.getMainLooper().isCurrentThread());
        finished.set(result);
      }
    }.setOnCompleteListener((result, error) -> completed.set(new Object[]{result, error})).runInBackground();
    await(() -> completed.get() != null);
    assertEquals("done", finished.get());
    assertNull(completed.get()[1]);

    AtomicReference<Exception> failure = new AtomicReference<>();
    AtomicReference<Boolean> finishedAfterFailure = new AtomicReference<>(false);
    // An exception thrown by execute goes to the listener as the error, and onFinished is never
    // called.
    new Worker<String>() {
      @Override public String execute() throws IOException {
        throw new IOException("broken");
      }

      @Override public void onFinished(String result) {
        finishedAfterFailure.set(true);
      }
    }.setOnCompleteListener((result, error) -> failure.set(error)).runInBackground();
    await(() -> failure.get() != null);
    assertEquals("broken", failure.get().getMessage());
    assertFalse(finishedAfterFailure.get());
    assertNotNull(failure.get());
  }
}
