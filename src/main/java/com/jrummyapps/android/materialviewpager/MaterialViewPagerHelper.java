package com.jrummyapps.android.materialviewpager;

import android.app.Activity;
import android.view.View;

import com.jrummyapps.android.widget.observablescrollview.ObservableScrollView;

/**
 * Hooks a page's scroll view to its host's pager header: the view tagged "materialviewpager_header"
 * in the activity moves up with the page's scroll. An activity without that header is left alone.
 */
public class MaterialViewPagerHelper {

  public static final String HEADER_TAG = "materialviewpager_header";

  /**
   * @param listener also told about the scroll; may be null
   */
  public static void registerScrollView(Activity activity, ObservableScrollView scrollView,
                                        final View.OnScrollChangeListener listener) {
    // Looked up once. A header added to the window later is not found.
    final View header = activity.getWindow().getDecorView().findViewWithTag(HEADER_TAG);
    // With nothing to drive, any listener already on the scroll view is kept.
    if (header == null && listener == null) {
      return;
    }
    // Replaces any earlier scroll listener on this view.
    scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
      @Override
      public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (header != null) {
          // Moves up at most the header's own height: height 200 and scrollY 350 give -200.
          header.setTranslationY(-Math.min(scrollY, header.getHeight()));
        }
        if (listener != null) {
          listener.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY);
        }
      }
    });
  }

  private MaterialViewPagerHelper() {
    throw new AssertionError("no instances");
  }
}
