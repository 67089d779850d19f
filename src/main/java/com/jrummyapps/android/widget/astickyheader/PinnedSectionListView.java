package com.jrummyapps.android.widget.astickyheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section being scrolled pinned at its top, when its
 * adapter is a {@link SimpleSectionedListAdapter}.
 */
public class PinnedSectionListView extends ListView {

  private int pinnedBackgroundColor;
  private View pinnedView;
  private int pinnedPosition = -1;

  public PinnedSectionListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPinnedBackgroundColor(int color) {
    this.pinnedBackgroundColor = color;
    // Dropping the view makes the next draw rebuild it with the new colour.
    pinnedView = null;
    invalidate();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The children are drawn first so that the pinned header lies on top of them.
    super.dispatchDraw(canvas);
    ListAdapter adapter = getAdapter();
    if (!(adapter instanceof SimpleSectionedListAdapter) || getChildCount() == 0) {
      return;
    }
    SimpleSectionedListAdapter sectioned = (SimpleSectionedListAdapter) adapter;
    int first = getFirstVisiblePosition();
    int header = -1;
    // Section keys come in ascending order. This finds the last header at or above the first
    // visible row: with headers at 0 and 5 and row 7 first, it picks 5.
    for (int i = 0; i < sectioned.getSections().size() && sectioned.getSections().keyAt(i) <= first; i++) {
      header = sectioned.getSections().keyAt(i);
    }
    // Nothing to pin above the first header, or while the header itself is fully in view.
    if (header == -1 || (header == first && getChildAt(0).getTop() >= getPaddingTop())) {
      return;
    }
    if (pinnedView == null || pinnedPosition != header) {
      // Passing the old view lets the adapter reuse it.
      pinnedView = sectioned.getView(header, pinnedView, this);
      pinnedView.setBackgroundColor(pinnedBackgroundColor);
      pinnedPosition = header;
      // The width is the list's width inside its padding. The height is whatever the header needs.
      int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
      pinnedView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
    }
    // The next header pushes the pinned one up as it arrives.
    int offset = 0;
    View next = getChildAt(1);
    // Example: for a 40px header with the next header's top at 25, the offset is -15, so the
    // pinned header slides up 15px.
    if (next != null && sectioned.isSectionHeaderPosition(first + 1) && next.getTop() < pinnedView.getHeight()) {
      offset = next.getTop() - pinnedView.getHeight();
    }
    canvas.save();
    // Moves to the padding origin, since the header was laid out at 0,0.
    canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
    pinnedView.draw(canvas);
    canvas.restore();
  }
}
