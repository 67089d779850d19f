package com.jrummyapps.android.files;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.util.FileUtils;

import java.io.File;

/**
 * A file that can be parcelled, with its type, permissions and a content Uri to share it.
 */
public class LocalFile extends File implements FileProxy, Parcelable {

  /** The absolute path. */
  public final String path;

  public LocalFile(String path) {
    super(path);
    // The path is fixed as absolute at construction; a relative path resolves against the
    // process's working directory.
    this.path = getAbsolutePath();
  }

  public LocalFile(File file) {
    this(file.getAbsolutePath());
  }

  public LocalFile(String parent, String name) {
    this(new File(parent, name));
  }

  public LocalFile(File parent, String name) {
    this(new File(parent, name));
  }

  /**
   * @return a content Uri from the app's FileProvider, which other apps can be granted.
   */
  public Uri getUri() {
    // The authority must match a FileProvider declared as "<package>.fileprovider" whose paths
    // cover this file. Otherwise getUriForFile throws IllegalArgumentException.
    return FileProvider.getUriForFile(App.getContext(), App.getContext().getPackageName() + ".fileprovider", this);
  }

  /**
   * @return the file's mode and owner, or null when they cannot be read.
   */
  public FilePermission getFilePermission() {
    return FilePermission.read(this);
  }

  public FileType getFileType() {
    return FileType.get(FileUtils.getExtension(getName()));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the path is parcelled, so the receiving side reads every attribute afresh from disk.
    dest.writeString(path);
  }

  public static final Creator<LocalFile> CREATOR = new Creator<LocalFile>() {
    @Override
    public LocalFile createFromParcel(Parcel source) {
      // Reads the single string writeToParcel wrote.
      return new LocalFile(source.readString());
    }

    @Override
    public LocalFile[] newArray(int size) {
      return new LocalFile[size];
    }
  };
}
