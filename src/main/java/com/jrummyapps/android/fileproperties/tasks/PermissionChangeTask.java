package com.jrummyapps.android.fileproperties.tasks;

import android.os.AsyncTask;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.shell.Shell;

import org.greenrobot.eventbus.EventBus;

/**
 * Changes a file's permissions through root, then posts a {@link PermissionChangeEvent}.
 */
public class PermissionChangeTask extends AsyncTask<Void, Void, Boolean> {

  private final LocalFile file;
  private final boolean recursive;
  private final String command;
  private final String argument;

  /**
   * @param command  "chmod" or "chown"
   * @param argument its argument before the path, such as "0644" or "root:root"
   */
  PermissionChangeTask(LocalFile file, boolean recursive, String command, String argument) {
    this.file = file;
    this.recursive = recursive;
    this.command = command;
    this.argument = argument;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // Builds "chmod -R 0644 <quoted path>", with -R only when recursive. Success means
    // Shell.SU.run returned non-null; the command's output is not inspected.
    return Shell.SU.run(command + (recursive ? " -R " : " ") + argument + " " + Shell.quote(file.path)) != null;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // AsyncTask runs this on the main thread, so subscribers get the event there. A cancelled task
    // posts nothing.
    EventBus.getDefault().post(new PermissionChangeEvent(file, success));
  }

  public static class PermissionChangeEvent {

    public final LocalFile file;
    public final boolean success;

    PermissionChangeEvent(LocalFile file, boolean success) {
      this.file = file;
      this.success = success;
    }
  }
}
