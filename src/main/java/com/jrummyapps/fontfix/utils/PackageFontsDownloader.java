package com.jrummyapps.fontfix.utils;

import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.fontfix.events.FinishedLoadPackageEvent;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.work.Worker;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the font file of each font of a pack, then posts {@link FinishedLoadPackageEvent}.
 */
public class PackageFontsDownloader extends Worker<Void> {

  private final ArrayList<FontInfo> fonts;

  public PackageFontsDownloader(ArrayList<FontInfo> fonts) {
    // Copied so changes to the caller's list do not reach the running download.
    this.fonts = new ArrayList<>(fonts);
  }

  @Override
  public Void execute() {
    for (FontInfo font : fonts) {
      // A failing font is skipped; execute never throws for it, so onFinished posts the event even
      // when every download failed.
      try {
        download(font);
      } catch (IOException e) {
        // the other fonts are still downloaded
      }
    }
    return null;
  }

  @Override
  public void onFinished(Void result) {
    EventBus.getDefault().post(new FinishedLoadPackageEvent());
  }

  /**
   * Downloads the font's preferred variant into {@link FontInfo#getFontFile()} unless it is there.
   */
  public static File download(FontInfo font) throws IOException {
    return download(font, font.getPreferredVariant(), font.getFontFile());
  }

  /**
   * Downloads a variant's font file into the file unless it is there.
   */
  public static File download(FontInfo font, String variant, File file) throws IOException {
    // Any existing file counts as downloaded; its size and content are not checked.
    if (file.exists()) return file;
    file.getParentFile().mkdirs();
    // Written to ".part" and renamed after a full copy, so a broken download never leaves a file
    // at the final path that the exists() check would take as complete; a later try overwrites the
    // old part.
    File part = new File(file.getPath() + ".part");
    HttpURLConnection connection = (HttpURLConnection) new URL(FontApi.getFileUrl(font, variant, "ttf")).openConnection();
    // getInputStream throws an IOException on an HTTP error status, so an error page is never
    // saved as a font.
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
      IoUtils.copy(in, out);
    } finally {
      connection.disconnect();
    }
    if (!part.renameTo(file)) {
      throw new IOException("Cannot write " + file);
    }
    return file;
  }
}
