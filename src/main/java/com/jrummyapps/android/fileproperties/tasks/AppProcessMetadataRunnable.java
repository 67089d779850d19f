/*
 * Finds every running process whose package list holds the given package and, for each one, posts
 * a ProcessMetadataEvent on the default EventBus. Each event carries four label/value rows:
 * process name, PID, UID and importance. The only state kept is the package name, so the same
 * instance can be run again to post a fresh set.
 */
package com.jrummyapps.android.fileproperties.tasks;

import android.app.ActivityManager;
import android.content.Context;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.fileproperties.models.FileMeta;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Posts one {@link ProcessMetadataEvent} per running process of a package.
 */
public class AppProcessMetadataRunnable implements Runnable {

  private final String packageName;

  public AppProcessMetadataRunnable(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public void run() {
    ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
    // getRunningAppProcesses can return null, and then nothing is posted.
    if (processes == null) return;
    for (ActivityManager.RunningAppProcessInfo process : processes) {
      // A process can host several packages, so the whole pkgList is searched; a process with no
      // list is skipped.
      if (process.pkgList == null || !Arrays.asList(process.pkgList).contains(packageName)) continue;
      List<FileMeta> metas = new ArrayList<>();
      metas.add(new FileMeta("Process", process.processName));
      metas.add(new FileMeta("PID", Integer.toString(process.pid)));
      metas.add(new FileMeta("UID", Integer.toString(process.uid)));
      metas.add(new FileMeta("Importance", Integer.toString(process.importance)));
      EventBus.getDefault().post(new ProcessMetadataEvent(process.processName, metas));
    }
  }

  public static class ProcessMetadataEvent {

    public final String processName;
    public final List<FileMeta> metas;

    ProcessMetadataEvent(String processName, List<FileMeta> metas) {
      this.processName = processName;
      this.metas = metas;
    }
  }
}
