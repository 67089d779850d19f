package com.jrummyapps.android.roottools;

import com.jrummyapps.android.shell.Shell;

import java.io.File;

public class RootTools {

  /**
   * @return true when an su binary is on the PATH.
   */
  public static boolean isRootAvailable() {
    // This only checks for an executable file and never runs su, so no root prompt appears.
    String path = System.getenv("PATH");
    if (path == null) return false;
    for (String dir : path.split(File.pathSeparator)) {
      File su = new File(dir, "su");
      if (su.isFile() && su.canExecute()) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true when su really gives this app uid 0.
   */
  public static boolean isAccessGiven() {
    String output = Shell.SU.run("id -u");
    // trim() drops the trailing newline. A null result covers su being missing, refused or exiting
    // non-zero.
    return output != null && output.trim().equals("0");
  }

  private RootTools() {
    throw new AssertionError("no instances");
  }
}
