package com.jrummyapps.fontfix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.utils.FontPreviewLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid cell per font: its name, shown in the font itself once loaded.
 */
public class FontListAdapter extends BaseAdapter {

  private final List<FontInfo> fonts = new ArrayList<>();
  private boolean downloadedOnly;

  /**
   * @param downloadedOnly whether the list is the downloaded fonts, whose cells say so
   */
  public void setFonts(ArrayList<FontInfo> fonts, boolean downloadedOnly) {
    this.fonts.clear();
    // The fonts are copied, so later changes to the caller's list don't reach the adapter.
    this.fonts.addAll(fonts);
    this.downloadedOnly = downloadedOnly;
    notifyDataSetChanged();
  }

  /** The shown fonts, in their order; the caller sorts them in place. */
  public List<FontInfo> getFonts() {
    return fonts;
  }

  @Override
  public int getCount() {
    return fonts.size();
  }

  @Override
  public FontInfo getItem(int position) {
    return fonts.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_font, parent, false);
    }
    FontInfo font = getItem(position);
    TextView name = convertView.findViewById(R.id.font_name);
    // The typeface is reset only when the cell now shows another font. A recycled cell showing the
    // same font keeps its loaded typeface until the loader sets it again.
    if (!font.name.contentEquals(name.getText())) {
      name.setTypeface(null);
    }
    name.setText(font.name);
    FontPreviewLoader.load(font, name);
    TextView details = convertView.findViewById(R.id.font_date);
    // The detail line is the downloaded label, else the first category, else empty.
    details.setText(downloadedOnly ? parent.getContext().getString(R.string.filter_downloaded)
        : font.categories != null && !font.categories.isEmpty() ? font.categories.get(0) : "");
    return convertView;
  }
}
