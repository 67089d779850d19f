/*
 * Builds the font list screen once its grid is visible with at least four children, then prints
 * every visible non-empty text and saves a picture of the window. A dialog still showing at that
 * point has its texts printed under its own heading. The native graphics mode and the fixed
 * qualifiers give the PNG real pixels at a fixed 360×640 dp xhdpi size.
 */
package com.jrummyapps.fontfix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jrummyapps.fontfix.activities.FontListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import fontcatalogue.CatalogueServer;

/**
 * The app's start, as a user opens it: MainApp and the launcher activity in Robolectric, with the
 * catalogue server and the device's fonts from stubs/. Prints the screen's texts and writes
 * target/screen.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

  @Test
  public void start() throws Exception {
    CatalogueServer server = TestUtil.startCatalogue(null);
    FontListActivity activity = Robolectric.buildActivity(FontListActivity.class).setup().get();
    View grid = activity.findViewById(R.id.grid);
    // After the grid condition holds, a further pause and a looper idle let work posted after that
    // point finish before the capture.
    TestUtil.await(() -> grid.getVisibility() == View.VISIBLE && ((ViewGroup) grid).getChildCount() >= 4);
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    View window = activity.getWindow().getDecorView();
    System.out.println("Screen:");
    print(window);
    // A dialog has its own window, outside the activity's decor view, so it is walked separately.
    if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
      System.out.println("Dialog:");
      print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
    // The bitmap matches the laid-out decor view in size; PNG is lossless, so the quality argument
    // of 100 has no effect.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    server.stop();
  }

  /**
   * Depth-first in child order. A view that is INVISIBLE or GONE is skipped along with its whole
   * subtree, and only TextViews with non-empty text are printed, indented two spaces.
   */
  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
