/*
 * Shows a header in the grid's first row, stretched across all columns. setHeaderView wraps the
 * view in a FrameLayout measured to the grid's inner width. setAdapter then wraps the adapter in
 * HeaderAdapter, which puts one row of cells ahead of the items: the header cell and invisible
 * fillers. Call order matters: the header must be set before setAdapter, and the column count must
 * come through setNumColumns.
 */
package com.jrummyapps.fontfix.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose first row is a header as wide as the grid: grid positions 0 to
 * getNumColumns() - 1 are that row, and the adapter's items follow it.
 */
public class HeaderGridView extends GridView {

  private int columns;
  private FrameLayout header;

  public HeaderGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setNumColumns(int numColumns) {
    super.setNumColumns(numColumns);
    // getNumColumns and HeaderAdapter read only this field, so a column count set any other way
    // leaves it at 0 and the header row gets no cells.
    columns = numColumns;
  }

  @Override
  public int getNumColumns() {
    return columns;
  }

  public void setHeaderView(View view) {
    header = new FrameLayout(getContext()) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header is measured to the whole inner width rather than one column. For example, a
        // grid 1080 wide with 16 padding on each side gives exactly 1048.
        int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
    };
    header.addView(view);
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Without a header the adapter is used as it is. A header set after this call appears only at
    // the next setAdapter.
    super.setAdapter(header == null ? adapter : new HeaderAdapter(adapter));
  }

  private final class HeaderAdapter extends BaseAdapter {

    private final ListAdapter adapter;

    HeaderAdapter(ListAdapter adapter) {
      this.adapter = adapter;
      // Passes the inner adapter's change notices on so that the grid redraws when the data
      // changes.
      adapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          notifyDataSetChanged();
        }
      });
    }

    @Override
    public int getCount() {
      // For example, 3 columns and 10 items give 13 positions: 0 to 2 form the header row and 3 to
      // 12 show items 0 to 9.
      return columns + adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
      return position < columns ? null : adapter.getItem(position - columns);
    }

    @Override
    public long getItemId(int position) {
      return position < columns ? -1 : adapter.getItemId(position - columns);
    }

    @Override
    public int getViewTypeCount() {
      return adapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
      // IGNORE_ITEM_VIEW_TYPE keeps header cells out of view recycling, so a header or filler view
      // is never passed back in as convertView.
      return position < columns ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - columns);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (position == 0) {
        // The same header instance is returned every time and draws across its row.
        return header;
      }
      if (position < columns) {
        // The rest of the header row: empty cells as high as the header.
        View filler = new View(getContext()) {
          @Override
          protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Each filler takes the header's measured height so that the header row is as tall as
            // the header.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
          }
        };
        filler.setVisibility(INVISIBLE);
        return filler;
      }
      // For example, position 5 with 3 columns becomes inner item 2.
      return adapter.getView(position - columns, convertView, parent);
    }
  }
}
