/*
 * Changes a file's mode through PermissionChangeTask's chmod command; the octal string, such as
 * "0644", is passed on unquoted.
 */
package com.jrummyapps.android.fileproperties.tasks;

import com.jrummyapps.android.files.LocalFile;

public class ChmodTask extends PermissionChangeTask {

  public ChmodTask(LocalFile file, String octalPermissions, boolean recursive) {
    super(file, recursive, "chmod", octalPermissions);
  }
}
