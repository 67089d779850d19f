/*
 * Shows a base adapter's rows with header rows placed before chosen base positions, and maps each
 * position in this list back to a base position. setSections sorts the sections by base position
 * and keys each header at its base position plus the number of headers before it, so the sparse
 * array's keys are header positions in this list. The other methods use that array to tell a
 * header from a base row, and shift a base row by the number of headers at or before it. Changes
 * in the base adapter are passed on to this adapter's own observers.
 */
package com.jrummyapps.android.widget.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps an adapter and puts a header row before the base positions that sections name.
 */
public class SimpleSectionedListAdapter extends BaseAdapter {

  private final BaseAdapter baseAdapter;
  private final LayoutInflater inflater;
  private final int headerLayoutRes;
  private final int headerTextViewId;
  /** Keyed by the header's position in this adapter. */
  private final SparseArray<Section> sections = new SparseArray<>();

  public SimpleSectionedListAdapter(Context context, BaseAdapter baseAdapter, int headerLayoutRes, int headerTextViewId) {
    this.baseAdapter = baseAdapter;
    this.inflater = LayoutInflater.from(context);
    this.headerLayoutRes = headerLayoutRes;
    this.headerTextViewId = headerTextViewId;
    // Passing the base adapter's change and invalidation events on lets the list refresh its
    // counts and views when the base data changes; without this it would keep showing stale rows.
    baseAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        notifyDataSetInvalidated();
      }
    });
  }

  public BaseAdapter getBaseAdapter() {
    return baseAdapter;
  }

  /** The live sections, keyed by their header position. */
  public SparseArray<Section> getSections() {
    return sections;
  }

  public void setSections(Section... newSections) {
    // Sorting a clone leaves the caller's array in its own order.
    Section[] sorted = newSections.clone();
    Arrays.sort(sorted, new Comparator<Section>() {
      @Override
      public int compare(Section a, Section b) {
        return Integer.compare(a.firstPosition, b.firstPosition);
      }
    });
    sections.clear();
    for (int i = 0; i < sorted.length; i++) {
      // Each earlier header pushes later ones down by one. Example: sections at base 0 and 3 get
      // keys 0 and 4. Two sections with the same base position get back-to-back keys, so two
      // headers appear in a row.
      sections.put(sorted[i].firstPosition + i, sorted[i]);
    }
    notifyDataSetChanged();
  }

  public boolean isSectionHeaderPosition(int position) {
    return sections.get(position) != null;
  }

  /** @return the base adapter's position for a position here. */
  public int sectionedPositionToPosition(int position) {
    int offset = 0;
    // This relies on SparseArray keys staying in ascending order, so the loop can stop at the
    // first key past the position. Example: keys 0 and 4, position 5 gives offset 2 and base
    // position 3. Callers pass only non-header positions.
    for (int i = 0; i < sections.size() && sections.keyAt(i) <= position; i++) {
      offset++;
    }
    return position - offset;
  }

  @Override
  public int getCount() {
    return baseAdapter.getCount() + sections.size();
  }

  @Override
  public Object getItem(int position) {
    Section section = sections.get(position);
    return section != null ? section : baseAdapter.getItem(sectionedPositionToPosition(position));
  }

  @Override
  public long getItemId(int position) {
    // Header ids count down from Integer.MAX_VALUE by header index, so the first header gets
    // MAX_VALUE and the second MAX_VALUE - 1.
    return isSectionHeaderPosition(position) ? Integer.MAX_VALUE - sections.indexOfKey(position)
        : baseAdapter.getItemId(sectionedPositionToPosition(position));
  }

  @Override
  public int getViewTypeCount() {
    // The extra type is the header's. It is numbered baseAdapter.getViewTypeCount(), one past the
    // base types, as getItemViewType returns.
    return baseAdapter.getViewTypeCount() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    return isSectionHeaderPosition(position) ? baseAdapter.getViewTypeCount()
        : baseAdapter.getItemViewType(sectionedPositionToPosition(position));
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Header rows are disabled (see isEnabled), so not every item is enabled.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return !isSectionHeaderPosition(position) && baseAdapter.isEnabled(sectionedPositionToPosition(position));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Section section = sections.get(position);
    if (section == null) {
      return baseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
    }
    // Headers have their own view type, so any recycled view passed here is already a header and
    // only needs its text reset.
    if (convertView == null) {
      convertView = inflater.inflate(headerLayoutRes, parent, false);
    }
    ((TextView) convertView.findViewById(headerTextViewId)).setText(section.title);
    return convertView;
  }

  public static class Section {

    /**
     * This is a position in the base adapter, not in this list.
     */
    final int firstPosition;
    final CharSequence title;

    /**
     * @param firstPosition the base adapter's position the header goes before
     */
    public Section(int firstPosition, CharSequence title) {
      this.firstPosition = firstPosition;
      this.title = title;
    }
  }
}
