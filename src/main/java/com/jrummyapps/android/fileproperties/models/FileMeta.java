/*
 * Parcelable name and value pair with value equality; the name is kept as a CharSequence so a
 * styled name can be parcelled with its spans.
 */
package com.jrummyapps.android.fileproperties.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A name and value row of a file's details; the value may hold HTML.
 */
public class FileMeta implements Parcelable {

  public final CharSequence name;
  public final String value;

  public FileMeta(CharSequence name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FileMeta)) return false;
    FileMeta other = (FileMeta) o;
    // TextUtils.equals compares characters, so a styled name and a plain name with the same text
    // are equal, and two nulls match.
    return TextUtils.equals(name, other.name) && TextUtils.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    // Hashes the plain text so equal pairs hash alike; a null part hashes as the text null.
    return String.valueOf(name).hashCode() * 31 + String.valueOf(value).hashCode();
  }

  protected FileMeta(Parcel in) {
    // Read back with the CharSequence creator that matches TextUtils.writeToParcel below.
    name = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    value = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    TextUtils.writeToParcel(name, dest, flags);
    dest.writeString(value);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<FileMeta> CREATOR = new Creator<FileMeta>() {
    @Override
    public FileMeta createFromParcel(Parcel in) {
      return new FileMeta(in);
    }

    @Override
    public FileMeta[] newArray(int size) {
      return new FileMeta[size];
    }
  };
}
