/*
 * Changes a file's owner and group through PermissionChangeTask's chown command, with owner and
 * group each shell-quoted and joined by a colon.
 */
package com.jrummyapps.android.fileproperties.tasks;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.shell.Shell;

public class ChownTask extends PermissionChangeTask {

  public ChownTask(LocalFile file, boolean recursive, String owner, String group) {
    super(file, recursive, "chown", Shell.quote(owner) + ":" + Shell.quote(group));
  }
}
