/*
 * Parcelable record of a numeric user id, its name and an optional Uri; the two-argument
 * constructor leaves the Uri null.
 */
package com.jrummyapps.android.fileproperties.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Linux user id and its name, with the "pkg:" Uri of the app it belongs to, if any.
 */
public class Uid implements Parcelable {

  public final int uid;
  public final String name;
  public final Uri uri;

  public Uid(int uid, String name) {
    this(uid, name, null);
  }

  public Uid(int uid, String name, Uri uri) {
    this.uid = uid;
    this.name = name;
    this.uri = uri;
  }

  protected Uid(Parcel in) {
    uid = in.readInt();
    name = in.readString();
    // Fields are read in the order writeToParcel writes them; the Uri class loader is needed to
    // rebuild the Uri.
    uri = in.readParcelable(Uri.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(uid);
    dest.writeString(name);
    // writeParcelable accepts a null Uri, which reads back as null.
    dest.writeParcelable(uri, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Uid> CREATOR = new Creator<Uid>() {
    @Override
    public Uid createFromParcel(Parcel in) {
      return new Uid(in);
    }

    @Override
    public Uid[] newArray(int size) {
      return new Uid[size];
    }
  };
}
