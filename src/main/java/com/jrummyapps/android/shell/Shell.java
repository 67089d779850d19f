package com.jrummyapps.android.shell;

import com.jrummyapps.android.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands.
 */
public class Shell {

  /**
   * Runs the commands in a new shell and waits for it.
   *
   * @return what the shell printed, or null when it could not start or a command failed.
   */
  public static String run(String shell, String... commands) {
    try {
      // stderr is merged into stdout, so the returned text includes error messages and only one
      // pipe has to be drained.
      Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
      // Closing stdin after the commands lets the shell reach end of input.
      try (OutputStream in = process.getOutputStream()) {
        for (String command : commands) {
          in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // This makes the shell's exit status that of the last command, which decides between
        // returning the output and null.
        in.write("exit $?\n".getBytes(StandardCharsets.UTF_8));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The output is drained before waitFor(), since a process blocked on a full pipe would never
      // exit.
      IoUtils.copy(process.getInputStream(), out);
      return process.waitFor() == 0 ? out.toString("UTF-8") : null;
    } catch (IOException e) {
      return null;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers still see it.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * Quotes a path or argument for the shell.
   */
  public static String quote(String argument) {
    // Each ' becomes '\'' so it closes the quote, adds a literal quote and reopens it: it's gives
    // 'it'\''s'.
    return "'" + argument.replace("'", "'\\''") + "'";
  }

  /**
   * The root shell.
   */
  public static class SU {

    /**
     * Runs the command as root.
     *
     * @return what it printed, or null when su is missing, refused or the command failed.
     */
    public static String run(String command) {
      return Shell.run("su", command);
    }
  }
}
