/*
 * Identifies a font file under /system/fonts and carries it between components as a Parcelable,
 * for example in FontWarningDialog's arguments. Equality and the hash cover all three fields, so
 * two entries with the same file name but different variants differ. The Parcel constructor reads
 * the strings in the order writeToParcel writes them; changing one order without the other would
 * swap fields.
 */
package com.jrummyapps.fontfix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Objects;

/**
 * A font file in /system/fonts: its file name, its full name and its weight string, such as
 * "regular", "700" or "700italic".
 */
public class SystemFontFile implements Parcelable {

  public final String filename;
  public final String fontname;
  public final String variant;

  public SystemFontFile(String filename, String fontname, String variant) {
    this.filename = filename;
    this.fontname = fontname;
    this.variant = variant;
  }

  public File getSystemFontFile() {
    // Resolves the name against the fixed directory, for example "Roboto-Regular.ttf" becomes
    // /system/fonts/Roboto-Regular.ttf.
    return new File("/system/fonts", filename);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SystemFontFile)) return false;
    SystemFontFile other = (SystemFontFile) o;
    return Objects.equals(filename, other.filename) && Objects.equals(fontname, other.fontname)
        && Objects.equals(variant, other.variant);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields as equals, so equal objects hash alike.
    return Objects.hash(filename, fontname, variant);
  }

  protected SystemFontFile(Parcel in) {
    filename = in.readString();
    fontname = in.readString();
    variant = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(filename);
    dest.writeString(fontname);
    dest.writeString(variant);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<SystemFontFile> CREATOR = new Creator<SystemFontFile>() {
    @Override
    public SystemFontFile createFromParcel(Parcel in) {
      return new SystemFontFile(in);
    }

    @Override
    public SystemFontFile[] newArray(int size) {
      return new SystemFontFile[size];
    }
  };
}
