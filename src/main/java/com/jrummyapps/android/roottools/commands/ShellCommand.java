/*
 * Turns file operations into single shell command lines over absolute paths and runs each through
 * Shell.SU, reporting only whether it succeeded. Paths and user or group names are quoted; the
 * command words, mode and numeric ids are not.
 */
package com.jrummyapps.android.roottools.commands;

import com.jrummyapps.android.shell.Shell;

import java.io.File;

/**
 * File commands run as root.
 */
public class ShellCommand {

  public static boolean cp(File source, File destination) {
    return run("cp", source.getAbsolutePath(), destination.getAbsolutePath());
  }

  public static boolean mkdir(File directory) {
    return run("mkdir -p", directory.getAbsolutePath());
  }

  public static boolean rm(File file) {
    return run("rm -rf", file.getAbsolutePath());
  }

  /**
   * The mode is placed in the line unquoted, so it must be a plain mode such as 755 or u+x.
   */
  public static boolean chmod(String mode, File... files) {
    return run("chmod " + mode, paths(files));
  }

  public static boolean chown(int uid, int gid, File... files) {
    return run("chown " + uid + ":" + gid, paths(files));
  }

  public static boolean chown(String user, String group, File... files) {
    return run("chown " + Shell.quote(user) + ":" + Shell.quote(group), paths(files));
  }

  private static String[] paths(File... files) {
    String[] paths = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      paths[i] = files[i].getAbsolutePath();
    }
    return paths;
  }

  /**
   * Joins the command and the quoted paths with spaces: rm -rf on /a b gives rm -rf '/a b'. A
   * non-null result means su started and the shell exited with 0.
   */
  private static boolean run(String command, String... paths) {
    StringBuilder line = new StringBuilder(command);
    for (String path : paths) {
      line.append(' ').append(Shell.quote(path));
    }
    return Shell.SU.run(line.toString()) != null;
  }

  private ShellCommand() {
    throw new AssertionError("no instances");
  }
}
