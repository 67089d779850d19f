/*
 * Parcelable holder pairing a platform PermissionInfo with the label and description text loaded
 * for it.
 */
package com.jrummyapps.android.fileproperties.models;

import android.content.pm.PermissionInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A permission an APK requests, with its label and description.
 */
public class AppPermission implements Parcelable {

  public final PermissionInfo info;
  public final String label;
  public final String description;

  public AppPermission(PermissionInfo info, String label, String description) {
    this.info = info;
    this.label = label;
    this.description = description;
  }

  protected AppPermission(Parcel in) {
    // Reads the fields in the order writeToParcel writes them: the PermissionInfo through its own
    // creator, then the label, then the description; changing one side means changing the other.
    info = PermissionInfo.CREATOR.createFromParcel(in);
    label = in.readString();
    description = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written in PermissionInfo's own parcel format, so info must not be null.
    info.writeToParcel(dest, flags);
    dest.writeString(label);
    dest.writeString(description);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<AppPermission> CREATOR = new Creator<AppPermission>() {
    @Override
    public AppPermission createFromParcel(Parcel in) {
      return new AppPermission(in);
    }

    @Override
    public AppPermission[] newArray(int size) {
      return new AppPermission[size];
    }
  };
}
