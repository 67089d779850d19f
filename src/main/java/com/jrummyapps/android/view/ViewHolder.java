/*
 * Binds to one item view, sets itself as that view's tag, and caches child views by id in a
 * SparseArray, so each id costs one findViewById.
 */
package com.jrummyapps.android.view;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a list item's views by id; it is the item view's tag.
 */
public class ViewHolder {

  private final View view;
  private final SparseArray<View> views = new SparseArray<>();

  public ViewHolder(View view) {
    this.view = view;
    view.setTag(this);
  }

  @SuppressWarnings("unchecked")
  private <T extends View> T find(int id) {
    View child = views.get(id);
    if (child == null) {
      child = view.findViewById(id);
      // A missing id caches null, so the next call searches again rather than reusing the miss.
      views.put(id, child);
    }
    return (T) child;
  }

  public ImageView imageView(int id) {
    return find(id);
  }

  public void setText(int id, CharSequence text) {
    // The explicit type argument picks TextView for the unchecked cast; a child of another type
    // throws ClassCastException at this call.
    this.<TextView>find(id).setText(text);
  }

  public void setText(int id, int stringRes) {
    this.<TextView>find(id).setText(stringRes);
  }

  public void setDrawable(int id, Drawable drawable) {
    imageView(id).setImageDrawable(drawable);
  }
}
