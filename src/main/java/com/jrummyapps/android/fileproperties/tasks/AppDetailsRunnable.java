/*
 * Reads an APK file on the calling thread and posts its details as five kinds of events in a fixed
 * order. They are the package info, the requested permissions, the install state with a launch
 * intent, the metadata rows, and last the MD5 row. cancel sets a flag that is checked between
 * steps; once a check sees it, nothing more is posted, but a step already running finishes. An APK
 * that cannot be read ends the run before any event.
 */
package com.jrummyapps.android.fileproperties.tasks;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.format.Formatter;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.exceptions.InvalidApkException;
import com.jrummyapps.android.fileproperties.models.AppPermission;
import com.jrummyapps.android.fileproperties.models.FileMeta;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.util.AppUtils;
import com.jrummyapps.android.util.FileUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Reads an APK and posts what it finds: its package info, the permissions it requests, whether it
 * is installed and launchable, its metadata rows, then the rows that take longer (its checksum).
 */
public class AppDetailsRunnable implements Runnable {

  private final LocalFile apk;
  /**
   * Volatile so a cancel from another thread is seen by run.
   */
  private volatile boolean cancelled;

  public AppDetailsRunnable(LocalFile apk) {
    this.apk = apk;
  }

  public void cancel() {
    cancelled = true;
  }

  @Override
  public void run() {
    PackageManager pm = App.getContext().getPackageManager();
    PackageInfo info;
    try {
      info = AppUtils.getPackageArchiveInfo(apk, PackageManager.GET_PERMISSIONS);
    } catch (InvalidApkException e) {
      // No event is posted for an unreadable APK, so listeners get nothing rather than an error.
      return;
    }
    if (cancelled) return;
    EventBus.getDefault().post(new ApkInfoEvent(info));

    ArrayList<AppPermission> permissions = new ArrayList<>();
    if (info.requestedPermissions != null) {
      for (String name : info.requestedPermissions) {
        PermissionInfo permission;
        try {
          permission = pm.getPermissionInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
          // A permission the device does not define gets a bare PermissionInfo holding only its
          // name, so its label falls back to that name.
          permission = new PermissionInfo();
          permission.name = name;
        }
        CharSequence description = permission.loadDescription(pm);
        // A permission without a description shows its name instead.
        permissions.add(new AppPermission(permission, permission.loadLabel(pm).toString(),
            description != null ? description.toString() : name));
      }
    }
    if (cancelled) return;
    EventBus.getDefault().post(new PermissionsEvent(permissions));

    boolean installed;
    try {
      // Installed means the device knows the package name, whatever version it has.
      pm.getPackageInfo(info.packageName, 0);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    Intent launcher = installed ? pm.getLaunchIntentForPackage(info.packageName) : null;
    EventBus.getDefault().post(new ApkIntentEvent(launcher, installed));

    ArrayList<FileMeta> metadata = new ArrayList<>();
    metadata.add(new FileMeta("Package", info.packageName));
    metadata.add(new FileMeta("Version", info.versionName));
    metadata.add(new FileMeta("Version code", Long.toString(info.getLongVersionCode())));
    // Min and target SDK come from the archive's own application info.
    metadata.add(new FileMeta("Min SDK", Integer.toString(info.applicationInfo.minSdkVersion)));
    metadata.add(new FileMeta("Target SDK", Integer.toString(info.applicationInfo.targetSdkVersion)));
    // Size is the APK file's length on disk, formatted through the app context.
    metadata.add(new FileMeta("Size", Formatter.formatFileSize(App.getContext(), apk.length())));
    metadata.add(new FileMeta("Path", apk.path));
    if (cancelled) return;
    EventBus.getDefault().post(new ApkMetaEvent(metadata));

    // Hashing reads the whole file, so it comes last and may be slow for a large APK; a null sum
    // posts no row.
    String md5 = FileUtils.md5sum(apk);
    if (cancelled || md5 == null) return;
    EventBus.getDefault().post(new ApkMetadataEvent(new FileMeta("MD5", md5)));
  }

  public static class ApkInfoEvent {

    public final PackageInfo apkInfo;

    ApkInfoEvent(PackageInfo apkInfo) {
      this.apkInfo = apkInfo;
    }
  }

  public static class PermissionsEvent {

    public final ArrayList<AppPermission> permissions;

    PermissionsEvent(ArrayList<AppPermission> permissions) {
      this.permissions = permissions;
    }
  }

  public static class ApkIntentEvent {

    /** The launcher intent, or null when the package is not installed or has no launcher. */
    public final Intent intent;
    public final boolean isInstalled;

    ApkIntentEvent(Intent intent, boolean isInstalled) {
      this.intent = intent;
      this.isInstalled = isInstalled;
    }
  }

  public static class ApkMetaEvent {

    public final ArrayList<FileMeta> metadata;

    ApkMetaEvent(ArrayList<FileMeta> metadata) {
      this.metadata = metadata;
    }
  }

  /** One more row, posted after {@link ApkMetaEvent}. */
  public static class ApkMetadataEvent {

    public final FileMeta meta;

    ApkMetadataEvent(FileMeta meta) {
      this.meta = meta;
    }
  }
}
