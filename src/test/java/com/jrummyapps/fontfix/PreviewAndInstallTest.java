/*
 * Exercises the font preview and install flows under Robolectric, against a local catalogue server
 * and the staged device fonts that TestUtil.startCatalogue sets up. Before each test, setUp copies
 * the build's target/resources.ap_ into the temporary folder as the APK the server hands out and
 * records GDPR consent as given; tearDown stops the server. The helpers chain: font() loads the
 * catalogue through FontInfoLoader and picks one entry by name, preview() opens that entry from a
 * host activity and waits until its install button is enabled, and clickDialog() presses a button
 * on the last shown dialog and drains the main looper. The tests cover the root copy into
 * /system/fonts, the FlipFont APK install, opening local files, and two dialogs that store or
 * schedule something.
 */
package com.jrummyapps.fontfix;

import static com.jrummyapps.fontfix.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.truetypeparser.TTFFile;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.picker.FilePickerDialog;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.fontfix.activities.FontListActivity;
import com.jrummyapps.fontfix.activities.FontPreviewActivity;
import com.jrummyapps.fontfix.dialogs.SnowboardPartyDialogFragment;
import com.jrummyapps.fontfix.dialogs.UninstallFlipFontDialog;
import com.jrummyapps.fontfix.events.RequestInstallFontEvent;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.receivers.SnowAspenEventReceiver;
import com.jrummyapps.fontfix.utils.FontBackupHelper;
import com.jrummyapps.fontfix.utils.FontInfoLoader;
import com.jrummyapps.fontfix.utils.FontApi;
import com.jrummyapps.fontfix.utils.FontInstaller;
import com.torverel.ivorysdk.core.PlatformHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import fontcatalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndInstallTest {

  /**
   * Each test gets a fresh directory, deleted afterwards, that holds the copied APK and any local
   * font or text files the test creates.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Started in setUp and stopped in tearDown; startCatalogue publishes its base URL as a system
   * property, which is how the FontApi URLs reach it.
   */
  private CatalogueServer server;

  @Before
  public void setUp() throws Exception {
    File apk = new File(folder.getRoot(), "flipfont.apk");
    // If the build has not produced target/resources.ap_, Files.copy throws here and every test in
    // the class fails in setUp.
    Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
    // Installs the device fonts, then starts the server on port 0 (any free port) serving this
    // APK.
    server = TestUtil.startCatalogue(apk);
    // Consent is stored before any activity is built, so code that checks GDPR consent sees it as
    // already given.
    PlatformHelper.Instance.SetUserData("has_gdpr_consent", true);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Runs the loader without setRefresh and blocks in await until the listener stores a list, then
   * returns the first entry with that exact name. A missing name makes Optional.get throw
   * NoSuchElementException. A null result leaves the reference empty, so await fails after its
   * limit of 400 polls × 25 ms = 10 s.
   */
  private static FontInfo font(String name) throws Exception {
    AtomicReference<ArrayList<FontInfo>> fonts = new AtomicReference<>();
    FontInfoLoader loader = new FontInfoLoader(FontApi.getFontsUrl(false));
    loader.setOnCompleteListener((result, error) -> fonts.set(result));
    loader.runInBackground();
    // await idles the main looper between polls, so completion callbacks posted to the main thread
    // get to run.
    await(() -> fonts.get() != null);
    return fonts.get().stream().filter(f -> f.name.equals(name)).findFirst().get();
  }

  /**
   * openPreview only starts an activity from the host, so the intent is read back from the host's
   * shadow and a real FontPreviewActivity is built from it. The method returns only once the
   * install button is enabled, which the tests treat as the preview being ready.
   */
  private static FontPreviewActivity preview(FontInfo font) throws Exception {
    Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    FontPreviewActivity.openPreview(host, font, font.getPreferredVariant());
    Intent intent = shadowOf(host).getNextStartedActivity();
    FontPreviewActivity preview = Robolectric.buildActivity(FontPreviewActivity.class, intent).setup().get();
    await(() -> preview.findViewById(R.id.install).isEnabled());
    return preview;
  }

  /**
   * The latest dialog may be an AndroidX or a framework AlertDialog, and the two share no button
   * getter, hence the branch; any other dialog type throws ClassCastException. Idling afterwards
   * lets the click's handlers run before the caller checks results.
   */
  private static void clickDialog(int button) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog instanceof androidx.appcompat.app.AlertDialog) {
      ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
    } else {
      ((android.app.AlertDialog) dialog).getButton(button).performClick();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void rootInstallWarnsBacksUpCopiesWithTheOldModeAndPromptsReboot() throws Exception {
    File system = new File("/system/fonts/Roboto-Regular.ttf");
    // Sets the staged system font to 0640 (rw-r-----) so the later mode check can show that the
    // install kept the file's existing mode.
    Files.setPosixFilePermissions(system.toPath(), PosixFilePermissions.fromString("rw-r-----"));
    FontPreviewActivity preview = preview(font("Merriweather"));
    assertEquals("Merriweather", ((TextView) preview.findViewById(R.id.font_name)).getText().toString());

    // No: nothing is copied.
    preview.findViewById(R.id.install).performClick();
    // Drains the looper so the dialog opened by the install click is showing before clickDialog
    // reads it.
    shadowOf(Looper.getMainLooper()).idle();
    // The first positive click confirms; the FontWarningDialog fragment then appears, and its
    // negative button declines.
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    await(() -> preview.getFragmentManager().findFragmentByTag("FontWarningDialog") != null);
    clickDialog(DialogInterface.BUTTON_NEGATIVE);
    // There is no condition to await for "nothing happened", so a fixed pause gives any background
    // copy time to run before the checks below.
    Thread.sleep(500);
    assertEquals("DejaVu Sans", TTFFile.open(system).getFullName());
    assertFalse(FontBackupHelper.hasBackup("Roboto-Regular.ttf"));

    // Yes: backed up, copied with the old mode, then the reboot prompt.
    preview.findViewById(R.id.install).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    // Waits until a dialog with a neutral button is showing before its positive button is pressed;
    // the cast assumes that dialog is a framework AlertDialog.
    await(() -> ShadowDialog.getLatestDialog().isShowing()
        && ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null);
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    // The reboot prompt fragment is awaited before the file checks, which then expect the new
    // font's name, the mode set at the start, and a backup holding the original font.
    await(() -> preview.getFragmentManager().findFragmentByTag("RebootPromptDialog") != null);
    assertEquals("DejaVu Serif", TTFFile.open(system).getFullName());
    assertEquals("0640", new LocalFile(system).getFilePermission().mode);
    assertTrue(FontBackupHelper.hasBackup("Roboto-Regular.ttf"));
    // With a single backup, index 0 is the one just made.
    assertEquals("DejaVu Sans", FontBackupHelper.getBackups().get(0).fontname);

    clickDialog(DialogInterface.BUTTON_POSITIVE);
    // Confirming the reboot prompt is expected to issue exactly one reboot request, as recorded by
    // the shadow PowerManager.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.PowerManager.class)).getRebootReasons().size());
  }

  @Test
  public void flipFontInstallDownloadsTheApkAndOpensTheInstaller() throws Exception {
    // Switching the install-mode preference before the preview opens sends the install click down
    // the APK path instead of the root copy.
    Prefs.getInstance().save("font_install_mode", FontInstaller.INSTALL_MODE_FLIPFONT);
    FontPreviewActivity preview = preview(font("Lato"));
    preview.findViewById(R.id.install).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    // The installer activity is started after a background download, so its intent is polled with
    // await instead of read once.
    AtomicReference<Intent> started = new AtomicReference<>();
    await(() -> {
      started.set(shadowOf(preview).getNextStartedActivity());
      return started.get() != null;
    });
    assertEquals(Intent.ACTION_VIEW, started.get().getAction());
    assertEquals("application/vnd.android.package-archive", started.get().getType());
    // An ACTION_VIEW with the package-archive MIME type and a content URI is the standard shape of
    // a request to the platform package installer.
    assertEquals("content", started.get().getData().getScheme());
    shadowOf(Looper.getMainLooper()).idle();
    // Once the installer has started, the download progress dialog is expected to be gone.
    assertNull(preview.getFragmentManager().findFragmentByTag("DownloadProgressDialog"));

    // A download that ends before the installer waits for it still lets the install task end.
    FontInfo poppins = font("Poppins");
    // Builds an installer for a second font directly, outside the UI, passing null for three of
    // the event's arguments.
    FontInstaller installer = new FontInstaller(new RequestInstallFontEvent(poppins, null, null, null, poppins.getPreferredVariant()));
    // Reflection reads the private monitor "lock", so the test can hold it while the install task
    // runs.
    Field field = FontInstaller.class.getDeclaredField("lock");
    field.setAccessible(true);
    Object lock = field.get(installer);
    AtomicBoolean done = new AtomicBoolean();
    // While the test holds the monitor, startBlockedOn runs execute on a daemon thread and returns
    // once that thread is blocked entering this monitor. The loop below then allows up to 40 × 50
    // ms = 2 s, idling the looper, for the download to end before the task can proceed.
    synchronized (lock) {
      TestUtil.startBlockedOn(new Thread(() -> {
        installer.execute();
        done.set(true);
      }), lock);
      // peekNextStartedActivity does not consume the intent, so the loop can end as soon as any
      // activity has been started.
      for (int i = 0; i < 40 && shadowOf(preview).peekNextStartedActivity() == null; i++) {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
    // The monitor is released on leaving the block; done must turn true within await's limit,
    // proving execute returns instead of waiting forever.
    await(done::get);
  }

  @Test
  public void localFontFilesOpenThePreviewAndOtherFilesDoNot() throws Exception {
    File ttf = new File(folder.getRoot(), "Mine.ttf");
    // A real font is saved under a name unrelated to its contents, so the name the preview shows
    // must come from the file itself.
    Files.copy(new File(CatalogueServer.DEJAVU, "DejaVuSerif-Bold.ttf").toPath(), ttf.toPath());
    File txt = folder.newFile("notes.txt");
    FontListActivity activity = Robolectric.buildActivity(FontListActivity.class).setup().get();

    // The storage permission is granted before the fab click, which then starts an
    // ACTION_GET_CONTENT request for a result.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.findViewById(R.id.fab).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
    AtomicReference<Intent> started = new AtomicReference<>();
    await(() -> {
      started.set(shadowOf(activity).getNextStartedActivity());
      return started.get() != null && started.get().hasExtra(FontPreviewActivity.EXTRA_FILE);
    });
    LocalFile picked = started.get().getParcelableExtra(FontPreviewActivity.EXTRA_FILE);
    assertEquals(ttf, picked);
    FontPreviewActivity preview = Robolectric.buildActivity(FontPreviewActivity.class, started.get()).setup().get();
    assertEquals("DejaVu Serif Bold", ((TextView) preview.findViewById(R.id.font_name)).getText().toString());
    assertTrue(preview.findViewById(R.id.install).isEnabled());

    // A .ttf that holds no font shows the invalid-font message and cannot be installed.
    File broken = new File(folder.getRoot(), "Broken.ttf");
    Files.writeString(broken.toPath(), "no font");
    preview = Robolectric.buildActivity(FontPreviewActivity.class,
        new Intent().putExtra(FontPreviewActivity.EXTRA_FILE, (Parcelable) new LocalFile(broken))).setup().get();
    assertFalse(preview.findViewById(R.id.install).isEnabled());
    // An unreadable .ttf is expected to leave install disabled and show the invalid-font toast.
    assertEquals(activity.getString(R.string.message_invalid_font), ShadowToast.getTextOfLatestToast());

    // Second route in: the app's file picker dialog over the temp folder. The scan looks up the
    // index of "notes.txt" among the adapter items; it stays -1 if the name is absent.
    FilePickerDialog.show(activity, new LocalFile(folder.getRoot()));
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    int notes = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if ("notes.txt".equals(list.getAdapter().getItem(i))) notes = i;
    }
    list.performItemClick(null, notes, notes);
    // Choosing a non-font file must start no activity, must show the invalid-font text in a
    // snackbar, and must remember the folder under font_picker_last_directory.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(activity.getString(R.string.message_invalid_font),
        ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    assertEquals(folder.getRoot().getPath(), Prefs.getInstance().get("font_picker_last_directory"));
  }

  @Test
  public void uninstallDialogBoxStoresTheInvertedPreference() {
    Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    new UninstallFlipFontDialog().show(activity.getFragmentManager(), "UninstallFlipFontDialog");
    shadowOf(Looper.getMainLooper()).idle();
    ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);
    // The default of true passed to get means a missing key would fail this check; only a stored
    // false, the inverse of the checked box, passes.
    assertFalse(Prefs.getInstance().get(FontInstaller.PREF_PROMPT_UNINSTALL_FLIPFONT_APK, true));
  }

  @Test
  public void snowboardPartyShowsRemoteConfigTextsAndPlaySetsTheAlarm() {
    // Clicking the dialog's action is expected to schedule an alarm, and the receiver is expected
    // to post exactly one notification.
    Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    SnowboardPartyDialogFragment.show(activity);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The expected title and action texts are the remote-config values the test name refers to.
    assertEquals("Snowboard Party: Aspen", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
    assertEquals("Play", ((TextView) dialog.findViewById(R.id.tv_action)).getText().toString());
    dialog.findViewById(R.id.tv_action).performClick();
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    // Milliseconds from now until the alarm fires. The window (9 min, 10 min] = (540000, 600000]
    // ms allows for time elapsed between scheduling and this read.
    long in = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    assertTrue(in > 9 * 60 * 1000 && in <= 10 * 60 * 1000);

    // Calls onReceive directly with an empty intent instead of waiting for the alarm to fire.
    new SnowAspenEventReceiver().onReceive(activity, new Intent());
    NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
  }
}
