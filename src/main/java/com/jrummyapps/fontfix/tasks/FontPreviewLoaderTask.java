/*
 * Builds a Typeface off the main thread and applies it to a TextView once it is ready.
 * doInBackground gets the font file through PackageFontsDownloader and creates the Typeface.
 * onPostExecute applies it only while the view is still alive and its tag is a WeakReference to
 * this very task, so a view that was reused for another font ignores the older task.
 */
package com.jrummyapps.fontfix.tasks;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.TextView;

import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.utils.PackageFontsDownloader;

import java.lang.ref.WeakReference;

/**
 * Downloads a font's file when missing and shows the TextView's text in it, if the view still
 * belongs to this task.
 */
public class FontPreviewLoaderTask extends AsyncTask<FontInfo, Void, Typeface> {

  /**
   * Held weakly so that a pending task does not keep a view alive after it leaves the screen.
   */
  private final WeakReference<TextView> viewReference;
  private FontInfo font;

  public FontPreviewLoaderTask(TextView view) {
    this.viewReference = new WeakReference<>(view);
  }

  public FontInfo getFont() {
    return font;
  }

  @Override
  protected Typeface doInBackground(FontInfo... fonts) {
    font = fonts[0];
    try {
      return Typeface.createFromFile(PackageFontsDownloader.download(font));
    } catch (Exception e) {
      // A failed download or an unreadable file gives null, and onPostExecute then does nothing.
      return null;
    }
  }

  @Override
  protected void onPostExecute(Typeface typeface) {
    TextView view = viewReference.get();
    if (typeface == null || view == null || isCancelled()) return;
    Object tag = view.getTag();
    if (tag instanceof WeakReference && ((WeakReference<?>) tag).get() == this) {
      view.setTypeface(typeface);
    }
  }
}
