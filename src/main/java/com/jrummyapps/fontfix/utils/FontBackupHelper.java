/*
 * Keeps backups of system font files. Each backup is a folder named by its timestamp inside the
 * backup directory, and holds a copy of the TTF plus a JSON record with its name, permissions,
 * md5, size and build details. backup writes these folders, getBackups and hasBackup read them,
 * and setBackupDir and migrateBackupDirectory move the whole tree elsewhere on a background
 * thread. The two Worker classes delete or restore a single backup, then report through EventBus
 * or a dialog.
 */
package com.jrummyapps.fontfix.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaredrummler.truetypeparser.TTFFile;
import com.jrummyapps.android.app.ActivityMonitor;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.FileOperation;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.fontfix.dialogs.FontInstallErrorDialog;
import com.jrummyapps.fontfix.dialogs.RebootPromptDialog;
import com.jrummyapps.fontfix.events.DeletedFontBackupEvent;
import com.jrummyapps.fontfix.models.FontBackup;
import com.jrummyapps.fontfix.work.Worker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class FontBackupHelper {

  private static final String TAG = "FontBackupHelper";
  public static final String PREF_BACKUP_DIRECTORY = "font_backup_directory";
  public static final String BACKUP_DIRECTORY_NAME = "FontBackups";
  private static final String PREF_BACKUP_DIRECTORY_MIGRATED = "font_backup_directory_migrated";

  /**
   * Uses the saved preference path, or the app's files directory when none is saved. Creation
   * tries mkdirs first, then FontUtils.mkdir. A failure is only logged, so the returned directory
   * may not exist, and callers check isDirectory or a null listFiles.
   */
  public static File getBackupDir() {
    String path = Prefs.getInstance().get(PREF_BACKUP_DIRECTORY);
    if (path == null) {
      path = App.getContext().getFilesDir().getAbsolutePath();
    }
    final File backupDir = new File(path, BACKUP_DIRECTORY_NAME);
    if (!backupDir.isDirectory()) {
      try {
        if (!backupDir.mkdirs() && !FontUtils.mkdir(backupDir)) {
          Log.i(TAG, "Error creating the backup directory");
        }
      } catch (Exception ignored) {
      }
    }
    return backupDir;
  }

  public static void setBackupDir(LocalFile newDir) {
    final File src = getBackupDir();
    final File dest = new File(newDir.path, BACKUP_DIRECTORY_NAME);
    // The move runs on its own thread while the new path is saved at once. getBackupDir can
    // therefore point at dest before the files arrive there. src is resolved above, before the
    // preference changes.
    new Thread(new Runnable() {
      @Override
      public void run() {
        moveDirectory(src, dest);
      }
    }).start();
    Prefs.getInstance().save(PREF_BACKUP_DIRECTORY, newDir.path);
  }

  /**
   * Reads every .json file one folder level down into a FontBackup. A file that fails to parse is
   * logged and skipped rather than ending the scan.
   */
  public static ArrayList<FontBackup> getBackups() {
    ArrayList<FontBackup> backups = new ArrayList<>();

    File backupDir = getBackupDir();
    if (backupDir.isDirectory()) {
      File[] dirs = backupDir.listFiles();
      Gson gson = new Gson();
      if (dirs != null && dirs.length > 0) {
        for (File folder : dirs) {
          if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File json : files) {
              if (json.getAbsolutePath().endsWith(".json")) {
                try (FileReader reader = new FileReader(json)) {
                  FontBackup backup = gson.fromJson(reader, FontBackup.class);
                  // The TTF is resolved next to the JSON it was found with, not from the stored
                  // system path, so backups stay valid after the directory moves.
                  backup.setTtf(new File(folder, backup.filename));
                  backups.add(backup);
                } catch (Exception e) {
                  Log.e(TAG, "getBackups: error reading font backup from " + json, e);
                }
              }
            }
          }
        }
      }
    }
    // Newest first, and a null timestamp counts as 0, so it sorts last. For example, timestamps
    // 200 and 100 order as 200 then 100. Equal timestamps fall back to a case-insensitive font
    // name order.
    Collections.sort(backups, new Comparator<FontBackup>() {
      @Override
      public int compare(FontBackup lhs, FontBackup rhs) {
        long tsLhs = lhs.timestamp == null ? 0 : lhs.timestamp;
        long tsRhs = rhs.timestamp == null ? 0 : rhs.timestamp;
        if (tsLhs > tsRhs) {
          return -1;
        }
        if (tsLhs < tsRhs) {
          return 1;
        }
        return lhs.fontname.compareToIgnoreCase(rhs.fontname);
      }
    });
    return backups;
  }

  /**
   * Matches the exact file name in any timestamp folder, so the same font backed up at two times
   * still yields true.
   */
  public static boolean hasBackup(String filename) {
    File[] files = getBackupDir().listFiles();
    if (files != null) {
      for (File folder : files) {
        if (folder.isDirectory()) {
          File[] f = folder.listFiles();
          if (f != null) {
            for (File file : f) {
              if (file.getName().equals(filename)) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Builds the JSON record from the live file in /system/fonts. Returns false if the folder or the
   * JSON can't be written; otherwise returns the result of copying the TTF.
   */
  public static boolean backup(String filename, long timestamp) {
    final LocalFile systemTtf = new LocalFile("/system/fonts", filename);
    final FontBackup backup = new FontBackup();
    backup.filename = filename;
    try {
      final TTFFile ttfFile = TTFFile.open(systemTtf);
      backup.fontname = ttfFile.getFullName();
    } catch (IOException e) {
      // The TTF name table couldn't be read, so the file name doubles as the display name.
      backup.fontname = filename;
    }
    final FilePermission filePermission = systemTtf.getFilePermission();
    if (filePermission != null) {
      backup.mode = filePermission.mode;
      backup.uid = filePermission.uid;
      backup.gid = filePermission.gid;
    } else {
      // Without readable permissions, the usual system font mode and root ownership are recorded,
      // so a restore has something to apply.
      backup.mode = "0644";
      backup.uid = 0;
      backup.gid = 0;
    }
    String md5 = FileUtils.md5sum(systemTtf);
    if (md5 != null) {
      md5 = md5.toUpperCase(Locale.ENGLISH);
    }
    backup.path = systemTtf.getAbsolutePath();
    backup.md5 = md5;
    backup.rom = Build.DISPLAY;
    backup.sdk = Build.VERSION.SDK_INT;
    backup.size = systemTtf.length();
    backup.timestamp = timestamp;

    // The folder name is the timestamp, so two backups made with the same timestamp share one
    // folder. DeleteFontBackup finds the folder the same way.
    final File outputDir = new File(getBackupDir(), Long.toString(timestamp));
    if (!outputDir.isDirectory() && !FontUtils.mkdir(outputDir)) {
      return false;
    }

    // Disabling HTML escaping keeps characters such as '<' or '=' literal in the human-readable
    // file.
    Gson gson = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();
    String json = gson.toJson(backup);

    // For example, Roboto-Regular.ttf gets Roboto-Regular.json. DeleteFontBackup derives the same
    // name from the TTF.
    String jsonFileName = FileUtils.getFilenameWithoutExtension(systemTtf) + ".json";
    try {
      FileUtils.write(new File(outputDir, jsonFileName), json);
    } catch (IOException e) {
      return false;
    }

    return FileUtils.copyFile(systemTtf, new File(outputDir, filename));
  }

  /**
   * Runs once, guarded by the migrated flag. On Android Q and later, backups stored outside the
   * app's files directory are moved into it.
   */
  public static void migrateBackupDirectory() {
    Prefs prefs = Prefs.getInstance();
    if (!prefs.get(PREF_BACKUP_DIRECTORY_MIGRATED, false)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        File filesDirectory = App.getContext().getFilesDir();
        String backupsPath = new File(filesDirectory.getAbsolutePath(), FontBackupHelper.BACKUP_DIRECTORY_NAME).getAbsolutePath();
        String oldBackupsPath = FontBackupHelper.getBackupDir().getAbsolutePath();
        if (!backupsPath.equals(oldBackupsPath)) {
          FontBackupHelper.setBackupDir(new LocalFile(filesDirectory));
          // Clearing the preference makes getBackupDir fall back to the files directory, which is
          // the same location setBackupDir just saved.
          prefs.save(FontBackupHelper.PREF_BACKUP_DIRECTORY, (String) null);
        }
      }
      // Set on every SDK level, so older devices also skip this check from then on.
      prefs.save(PREF_BACKUP_DIRECTORY_MIGRATED, true);
    }
  }

  /**
   * Recreates the tree under dest one file at a time, recursing into subfolders.
   */
  private static void moveDirectory(File src, File dest) {
    if (!src.isDirectory()) {
      return;
    }

    final File[] files = src.listFiles();
    if (!dest.exists()) {
      FontUtils.mkdir(dest);
    }
    for (File file : files) {
      final File destFile = new File(dest, file.getName());
      if (file.isDirectory()) {
        moveDirectory(file, destFile);
      } else {
        boolean success = FileOperation.move(file, destFile);
        if (!success) {
          // move failed - fall back to copying the file
          FileChannel input = null, output = null;
          try {
            // The channel copy leaves the original file in place. Reaching continue skips the
            // failure log below.
            input = new FileInputStream(file).getChannel();
            output = new FileOutputStream(destFile).getChannel();
            input.transferTo(0, input.size(), output);
            continue;
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
          }
        }
        if (!success) {
          Log.d(TAG, "moveDirectory: error moving " + file + " to " + destFile);
        }
      }
    }
  }

  /**
   * Removes one backup's timestamp folder and posts the outcome.
   */
  public static class DeleteFontBackup extends Worker<Boolean> {

    private final FontBackup backup;

    public DeleteFontBackup(FontBackup backup) {
      this.backup = backup;
    }

    @Override
    public Boolean execute() {
      boolean success;
      final File folder = new File(getBackupDir(), Long.toString(backup.timestamp));
      // On removable storage, the TTF and JSON are deleted one by one and then the folder. Because
      // of &&, the JSON isn't tried if the TTF delete fails. The folder delete doesn't affect the
      // result.
      if (Storage.isOnRemovableStorage(folder)) {
        // Delete each file on removable storage separately
        final File ttf = new File(folder, backup.filename);
        final File json = new File(folder, FileUtils.getFilenameWithoutExtension(ttf) + ".json");
        success = FileOperation.delete(ttf) && FileOperation.delete(json);
        FileOperation.delete(folder);
      } else {
        success = FileUtils.deleteDirectory(folder);
      }
      return success;
    }

    @Override
    public void onFinished(Boolean success) {
      // Subscribers get both the backup and the result, so they can update their list or show an
      // error.
      EventBus.getDefault().post(new DeletedFontBackupEvent(backup, success));
    }
  }

  /**
   * Copies a backup's TTF back into /system/fonts through shell commands.
   */
  public static class RestoreFontBackup extends Worker<Boolean> {

    private final FontBackup backup;

    public RestoreFontBackup(FontBackup fontBackup) {
      this.backup = fontBackup;
    }

    @Override
    public Boolean execute() {
      boolean result;

      final LocalFile target = new LocalFile("/system/fonts", backup.filename);
      // Permissions are read before the copy, so the replaced font keeps its earlier mode and
      // owner.
      final FilePermission filePermission = target.getFilePermission();
      result = ShellCommand.cp(backup.getTtf(), target);
      if (!result) {
        return false;
      }
      if (filePermission != null) {
        ShellCommand.chmod(filePermission.mode, target);
        ShellCommand.chown(filePermission.uid, filePermission.gid, target);
      } else {
        // No earlier file or permissions were found, so the common system font defaults are
        // applied.
        ShellCommand.chmod("0644", target);
        ShellCommand.chown("root", "root", target);
      }
      // The chmod and chown results aren't checked; success depends only on the copy.
      return true;
    }

    /**
     * On success it shows a reboot prompt, and on failure an error dialog. Either is shown only on
     * a current activity that isn't finishing, and errors from show are ignored.
     */
    @Override
    public void onFinished(Boolean success) {
      DialogFragment dialogFragment;
      if (success) {
        dialogFragment = new RebootPromptDialog();
      } else {
        dialogFragment = new FontInstallErrorDialog();
      }
      final Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
      if (activity != null && !activity.isFinishing()) {
        try {
          dialogFragment.show(activity.getFragmentManager(), "restored-backup-dialog");
        } catch (Exception ignored) {
        }
      }
    }
  }
}
