/*
 * Describes one system font backup as read from JSON, plus the copy of the font, which is kept
 * outside the JSON. Two backups are equal when their file name and timestamp match, so several
 * backups of one file are told apart by time. Parceling writes every field, with the font copy as
 * its absolute path, and the Parcel constructor reads the fields back in the same order.
 */
package com.jrummyapps.fontfix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Objects;

/**
 * A backed-up system font, as its JSON file describes it; the copy of the font lies beside it.
 */
public class FontBackup implements Parcelable {

  public String filename;
  public String fontname;
  public String mode;
  public int uid;
  public int gid;
  public String path;
  public String md5;
  public String rom;
  public int sdk;
  public long size;
  /**
   * Boxed so that a missing timestamp stays null; equals and hashCode then treat two null
   * timestamps as equal.
   */
  public Long timestamp;
  /** The copy of the font; not part of the JSON. */
  private transient File ttf;

  public FontBackup() {
  }

  public File getTtf() {
    return ttf;
  }

  public void setTtf(File ttf) {
    this.ttf = ttf;
  }

  @Override
  public boolean equals(Object o) {
    // A null argument fails instanceof and so returns false.
    if (!(o instanceof FontBackup)) return false;
    FontBackup other = (FontBackup) o;
    return Objects.equals(filename, other.filename) && Objects.equals(timestamp, other.timestamp);
  }

  @Override
  public int hashCode() {
    return Objects.hash(filename, timestamp);
  }

  protected FontBackup(Parcel in) {
    filename = in.readString();
    fontname = in.readString();
    mode = in.readString();
    uid = in.readInt();
    gid = in.readInt();
    path = in.readString();
    md5 = in.readString();
    rom = in.readString();
    sdk = in.readInt();
    size = in.readLong();
    timestamp = (Long) in.readValue(Long.class.getClassLoader());
    // A null path written by writeToParcel comes back as a null file.
    String ttfPath = in.readString();
    ttf = ttfPath != null ? new File(ttfPath) : null;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(filename);
    dest.writeString(fontname);
    dest.writeString(mode);
    dest.writeInt(uid);
    dest.writeInt(gid);
    dest.writeString(path);
    dest.writeString(md5);
    dest.writeString(rom);
    dest.writeInt(sdk);
    dest.writeLong(size);
    // writeValue records the type along with the value, so a null timestamp survives the round
    // trip, which writeLong could not carry.
    dest.writeValue(timestamp);
    dest.writeString(ttf != null ? ttf.getAbsolutePath() : null);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the flags are 0.
    return 0;
  }

  public static final Creator<FontBackup> CREATOR = new Creator<FontBackup>() {
    @Override
    public FontBackup createFromParcel(Parcel in) {
      return new FontBackup(in);
    }

    @Override
    public FontBackup[] newArray(int size) {
      return new FontBackup[size];
    }
  };
}
