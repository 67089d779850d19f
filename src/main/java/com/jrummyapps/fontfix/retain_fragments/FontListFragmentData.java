/*
 * Keeps the font list screen's state in a fragment that survives activity recreation: the loaded
 * fonts, the grid's saved state, whether loading finished, the filter and sort choices and the
 * list tags. The screen stores values through the setters and reads them back after recreation.
 * Nothing here checks or persists them, and the lists are held by reference to whatever the caller
 * passed.
 */
package com.jrummyapps.fontfix.retain_fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;

import com.jrummyapps.fontfix.models.FontInfo;

import java.util.ArrayList;

/**
 * A retained fragment without a view that keeps the font list's state across recreation.
 */
public class FontListFragmentData extends Fragment {

  private ArrayList<FontInfo> fonts;
  private Parcelable gridViewInstanceState;
  private boolean finishedLoading;
  /**
   * filter and sort are plain ints whose meaning the caller decides; both start at 0 in a new
   * instance.
   */
  private int filter;
  private int sort;
  private ArrayList<String> listTags;
  private String listTag;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps these fields through activity recreation; without it every
    // field would start again at null, false or 0.
    setRetainInstance(true);
  }

  public ArrayList<FontInfo> getFonts() {
    return fonts;
  }

  public void setFonts(ArrayList<FontInfo> fonts) {
    this.fonts = fonts;
  }

  public Parcelable getGridViewInstanceState() {
    return gridViewInstanceState;
  }

  public void setGridViewInstanceState(Parcelable gridViewInstanceState) {
    this.gridViewInstanceState = gridViewInstanceState;
  }

  public boolean isFinishedLoading() {
    return finishedLoading;
  }

  public void setFinishedLoading(boolean finishedLoading) {
    this.finishedLoading = finishedLoading;
  }

  public int getFilter() {
    return filter;
  }

  public void setFilter(int filter) {
    this.filter = filter;
  }

  public int getSort() {
    return sort;
  }

  public void setSort(int sort) {
    this.sort = sort;
  }

  public ArrayList<String> getListTags() {
    return listTags;
  }

  public void setListTags(ArrayList<String> listTags) {
    this.listTags = listTags;
  }

  public String getListTag() {
    return listTag;
  }

  public void setListTag(String listTag) {
    this.listTag = listTag;
  }
}
