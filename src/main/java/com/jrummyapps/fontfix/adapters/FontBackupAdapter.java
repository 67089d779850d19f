/*
 * Feeds a grid with one recycled item_font cell per FontBackup. Each cell shows the backup's font
 * name in the typeface loaded from its font file, and the backup time as a date and time.
 */
package com.jrummyapps.fontfix.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jrummyapps.android.util.DateFormats;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.models.FontBackup;

import java.util.ArrayList;
import java.util.Date;

/**
 * A grid cell per backup: its font's name in the font itself, and when it was made.
 */
public class FontBackupAdapter extends BaseAdapter {

  private ArrayList<FontBackup> backups = new ArrayList<>();

  public ArrayList<FontBackup> getBackups() {
    return backups;
  }

  /**
   * This replaces the list without notifying observers, so the caller must call
   * notifyDataSetChanged for the grid to update.
   */
  public void setBackups(ArrayList<FontBackup> backups) {
    this.backups = backups;
  }

  @Override
  public int getCount() {
    return backups.size();
  }

  @Override
  public FontBackup getItem(int position) {
    return backups.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so they are not stable when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_font, parent, false);
    }
    FontBackup backup = getItem(position);
    TextView name = convertView.findViewById(R.id.font_name);
    name.setText(backup.fontname);
    Typeface typeface = null;
    try {
      typeface = Typeface.createFromFile(backup.getTtf());
    } catch (RuntimeException ignored) {
      // not a readable font: the default typeface is used
    }
    // A null typeface sets the default one. It also clears a font left on a recycled cell when the
    // file cannot be read.
    name.setTypeface(typeface);
    TextView date = convertView.findViewById(R.id.font_date);
    // A missing timestamp gives empty text, so a recycled cell never keeps an older date. The
    // value is read as epoch milliseconds.
    date.setText(backup.timestamp == null ? "" : DateFormats.getDateTimeFormatter().format(new Date(backup.timestamp)));
    return convertView;
  }
}
