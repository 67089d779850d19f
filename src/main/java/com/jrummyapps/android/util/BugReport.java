/*
 * Builds and sends an email bug report that can carry a logcat dump and a device/build summary as
 * attachments. newBuilder returns a Builder with defaults (support address, both attachments on,
 * package-based subject), and build copies those values into a BugReport that holds the activity
 * only weakly. send runs createIntent on the thread pool, which writes the attachment files into
 * the shared cache directory, then targets each app that handles mailto. Back on the main thread
 * it starts the resulting intent if the activity is still alive. getDebugInfo and getBuildInfo can
 * also be called on their own, and cleanup deletes the directory.
 */
package com.jrummyapps.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.PermissionChecker;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.shell.Shell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BugReport {

  /**
   * Used unless Builder.subject overrides it; it is built when the class loads, so
   * App.getContext() must already work the first time BugReport is touched.
   */
  static final String DEFAULT_SUBJECT = String.format("[BUG_REPORT][%s]", App.getContext().getPackageName());

  /**
   * Both attachment files, logcat.txt and info.txt, are written here by every report, and cleanup
   * deletes the whole directory.
   */
  static final File BUG_REPORT_DIR = new File(App.getContext().getExternalCacheDir(), "bugreport");

  /**
   * Held weakly so the background task does not keep the activity reachable; onPostExecute gives
   * up if it has been collected.
   */
  final WeakReference<Activity> activityRef;
  private final String emailAddress;
  private final boolean includeLogs;
  private final boolean includeInfo;
  private final String subject;
  private final String body;

  public static Builder newBuilder(Activity activity) {
    return new Builder(activity);
  }

  /**
   * The LinkedHashMap keeps insertion order, so app rows come first and then the alphabetical
   * build rows; writeDebugInfo writes them in that order.
   */
  public static Map<String, String> getDebugInfo() {

    Map<String, String> info = new LinkedHashMap<>();

    PackageManager pm = App.getContext().getPackageManager();

    PackageInfo pInfo;
    try {
      pInfo = pm.getPackageInfo(App.getContext().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup of the app's own package leaves as an unchecked exception, which
      // createIntent does not catch because it only handles IOException.
      throw new RuntimeException("What a terrible failure");
    }

    DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();

    info.put("App name", pInfo.applicationInfo.loadLabel(pm).toString());
    info.put("Package name", App.getContext().getPackageName());
    info.put("Version name", pInfo.versionName);
    info.put("Version code", Integer.toString(pInfo.versionCode));
    // Height comes first, e.g. a 1080-wide portrait screen reports "1920x1080".
    info.put("Resolution", metrics.heightPixels + "x" + metrics.widthPixels);
    // Gives for example "480dpi (xxhdpi)"; the bucket name comes from
    // DeviceUtils.getDensityBucket.
    info.put("Density", metrics.densityDpi + "dpi" + " (" + DeviceUtils.getDensityBucket() + ")");
    info.putAll(getBuildInfo());

    return info;
  }

  @SuppressWarnings({"RedundantIfStatement", "TryWithIdenticalCatches"})
  public static Map<String, String> getBuildInfo() {

    // Sort fields alphabetical
    Field[] fields = Build.class.getDeclaredFields();
    // The sort ignores case, and the LinkedHashMap below keeps this order, so BOARD, BOOTLOADER
    // and BRAND come out in that sequence.
    Arrays.sort(fields, new Comparator<Field>() {
      @Override
      public int compare(Field a, Field b) {
        return a.getName().compareToIgnoreCase(b.getName());
      }
    });

    Map<String, String> info = new LinkedHashMap<>();

    for (Field field : fields) {
      // Only fields that are public, static and final get past the three checks below.
      int modifiers = field.getModifiers();

      // Ignore all fields that are not public static final constants
      if (!Modifier.isPublic(modifiers)) continue;
      if (!Modifier.isStatic(modifiers)) continue;
      if (!Modifier.isFinal(modifiers)) continue;

      // Skip IS_DEBUGGABLE
      if (field.getName().equals("IS_DEBUGGABLE")) continue;

      // Only String, String[], long and boolean fields produce a value; any other type, such as
      // int, leaves value null, and the emptiness check drops it. Any reflection or runtime
      // failure is swallowed and skips just that field.
      try {
        String value = null;
        if (String.class.isAssignableFrom(field.getType())) {
          value = (String) field.get(null);
        } else if (String[].class.isAssignableFrom(field.getType())) {
          // Arrays.toString gives "[a, b]", and the bracket check below strips it to "a, b".
          value = Arrays.toString((String[]) field.get(null));
          if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
          }
        } else if (long.class.isAssignableFrom(field.getType())) {
          // field.get boxes the primitive, so it is unboxed here for formatting.
          value = Long.toString((Long) field.get(null));
        } else if (boolean.class.isAssignableFrom(field.getType())) {
          value = Boolean.toString((Boolean) field.get(null));
        }

        // Null, empty and the literal "unknown" values are left out of the report.
        if (!TextUtils.isEmpty(value) && !value.equals("unknown")) {
          // Underscores become spaces, e.g. SUPPORTED_ABIS is stored as "SUPPORTED ABIS".
          info.put(field.getName().replaceAll("_", " "), value);
        }
      } catch (IllegalArgumentException e) {
      } catch (IllegalAccessException e) {
      } catch (RuntimeException e) {
      }
    }

    return info;
  }

  public static void cleanup() {
    Runnable deleteBugReportDirectory = new Runnable() {
      @Override
      public void run() {
        FileUtils.deleteDirectory(BUG_REPORT_DIR);
      }
    };

    // When called on the main thread, the deletion moves to a new thread; on any other thread it
    // runs inline, so the directory is gone when cleanup returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      new Thread(deleteBugReportDirectory).start();
    } else {
      deleteBugReportDirectory.run();
    }
  }

  BugReport(Builder builder) {
    this.activityRef = new WeakReference<>(builder.activity);
    this.emailAddress = builder.emailAddress;
    this.includeLogs = builder.includeLogs;
    this.includeInfo = builder.includeInfo;
    this.subject = builder.subject;
    this.body = builder.body;
  }

  public void send() {
    new AsyncTask<Void, Void, Intent>() {

      @Override
      protected Intent doInBackground(Void... voids) {

        // Runs off the main thread because createIntent writes files and may run logcat.
        final Intent shareIntent = createIntent();

        // This mailto intent only finds email apps; what each app receives is a copy of
        // shareIntent.
        Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        PackageManager pm = App.getContext().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(mailtoIntent, 0);

        // If no app handles mailto, the untargeted ACTION_SEND_MULTIPLE intent is returned and the
        // system resolves it.
        if (!resInfo.isEmpty()) {
          List<Intent> targetedShareIntents = new ArrayList<>();
          for (ResolveInfo info : resInfo) {
            Intent targetedShare = new Intent(shareIntent);
            String packageName = info.activityInfo.packageName;
            targetedShare.setPackage(packageName);
            // createIntent always puts this list, even when it is empty, so the loop below never
            // sees null.
            ArrayList<Parcelable> stream = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // On API 24 and up, each attachment URI gets an explicit read grant for the target
            // package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              for (Parcelable parcelable : stream) {
                App.getContext().grantUriPermission(packageName, (Uri) parcelable, Intent.FLAG_GRANT_READ_URI_PERMISSION);
              }
            }
            targetedShareIntents.add(targetedShare);
          }
          // The last targeted intent becomes the chooser's main one and the rest become
          // EXTRA_INITIAL_INTENTS, so three mail apps all appear; the non-empty check above
          // ensures there is one to remove.
          Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), null);
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
          return chooserIntent;
        }

        return shareIntent;
      }

      @Override
      protected void onPostExecute(Intent intent) {
        Activity activity = activityRef.get();
        // If the activity is gone or finishing, nothing starts, and the written files stay until
        // cleanup.
        if (activity == null || activity.isFinishing()) return;

        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // This case occurs when no app can handle the intent; the error goes to Toasts.show and
          // Jot.e, and no exception propagates.
          Toasts.show(e.getLocalizedMessage());
          Jot.e(e);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * An attachment is added only when its file was written and exists and is readable; an
   * IOException is logged and that attachment is skipped, so the intent carries zero, one or two
   * streams.
   */
  Intent createIntent() {
    final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    intent.setType("message/rfc822");

    ArrayList<Uri> attachments = new ArrayList<>();
    if (includeLogs) {
      try {
        LocalFile logs = writeLogs();
        if (logs.exists() && logs.canRead()) {
          attachments.add(logs.getUri());
        }
      } catch (IOException e) {
        Jot.e(e);
      }
    }

    if (includeInfo) {
      try {
        LocalFile info = writeDebugInfo();
        if (info.exists() && info.canRead()) {
          attachments.add(info.getUri());
        }
      } catch (IOException e) {
        Jot.e(e);
      }
    }

    // The list is set even when empty, and send relies on this when it reads EXTRA_STREAM back.
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
    return intent;
  }

  /**
   * With READ_LOGS granted, the output of "logcat -d" is copied into logcat.txt. Otherwise, if
   * root is available, logcat writes the file itself as superuser; if not, the path is returned
   * without writing, and createIntent checks that the file exists.
   */
  private LocalFile writeLogs() throws IOException {
    BUG_REPORT_DIR.mkdirs();
    LocalFile logs = new LocalFile(BUG_REPORT_DIR, "logcat.txt");

    if (PermissionChecker.checkSelfPermission(App.getContext(), Manifest.permission.READ_LOGS) == PermissionChecker.PERMISSION_GRANTED) {
      // The -d flag dumps the buffer and exits, so the copy below reaches end of stream.
      Process logcatProcess = Runtime.getRuntime().exec("logcat -d");
      InputStream in = new BufferedInputStream(logcatProcess.getInputStream());
      OutputStream out = null;
      try {
        out = new BufferedOutputStream(new FileOutputStream(logs));
        IoUtils.copy(in, out);
      } finally {
        // These run even if the copy throws, so both streams close and the process is destroyed.
        IoUtils.closeQuietly(in);
        IoUtils.closeQuietly(out);
        logcatProcess.destroy();
      }
      return logs;
    } else {
      if (RootTools.isRootAvailable()) {
        // The file path is wrapped in quotes inside the shell command line.
        Shell.SU.run("logcat -d -f \"" + logs + "\"");
      }
    }
    return logs;
  }

  /**
   * Each entry becomes one "key: value" line, e.g. "Version code: 42", in getDebugInfo's order.
   */
  private LocalFile writeDebugInfo() throws IOException {
    BUG_REPORT_DIR.mkdirs();
    LocalFile info = new LocalFile(BUG_REPORT_DIR, "info.txt");
    Map<String, String> debug = getDebugInfo();

    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, String> entry : debug.entrySet()) {
      builder.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
    }

    if (info.exists()) {
      info.delete();
    }

    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new FileWriter(info));
      // A failed write reaches createIntent, which then leaves the incomplete file out.
      bw.write(builder.toString());
    } finally {
      // The writer is closed even when the write throws, and that exception still propagates.
      IoUtils.closeQuietly(bw);
    }

    return info;
  }

  public static final class Builder {
    final Activity activity;
    /**
     * This default and the others below are used unless the matching setter is called before
     * build.
     */
    String emailAddress = Sites.SUPPORT_EMAIL();
    boolean includeLogs = true;
    boolean includeInfo = true;
    String subject = DEFAULT_SUBJECT;
    /**
     * Null unless body() is called; it is passed to EXTRA_TEXT as is.
     */
    String body;

    /**
     * Package-private; callers obtain builders through BugReport.newBuilder.
     */
    Builder(Activity activity) {
      this.activity = activity;
    }

    public Builder emailAddress(String email) {
      emailAddress = email;
      return this;
    }

    public Builder includeLogs(boolean includeLogs) {
      this.includeLogs = includeLogs;
      return this;
    }

    public Builder includeInfo(boolean includeInfo) {
      this.includeInfo = includeInfo;
      return this;
    }

    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder body(String body) {
      this.body = body;
      return this;
    }

    /**
     * Each call creates a new BugReport from the builder's current values.
     */
    public BugReport build() {
      return new BugReport(this);
    }
  }
}
