/*
 * Drives the file "open with" picker and the "open as" dialog under Robolectric, with fake apps
 * registered on the shadow package manager for a view intent and a share intent. Each dialog is
 * shown on a real activity, fetched back by its fragment tag after the main looper has run, and
 * read through its list adapter, so assertions see the rows as the adapter renders them. The
 * picker test's three shows must run in order, because the app chosen with the button in the first
 * is stored in Prefs and reorders the second.
 */
package com.jrummyapps.android.files.opener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.filepicker.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {

  /**
   * Host for the open-as dialog; it implements the dialog's listener and keeps the last file and
   * MIME type handed to it, so the test can read them after a tap.
   */
  public static class AsActivity extends AppCompatActivity implements OpenAsDialog.OnAsListener {
    File file;
    String mimeType;

    @Override public void openAs(File file, String mimeType) {
      this.file = file;
      this.mimeType = mimeType;
    }
  }

  private AppCompatActivity activity;
  private LocalFile file;

  @Before
  public void setUp() throws Exception {
    App.init(RuntimeEnvironment.getApplication());
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    // Created empty so both dialogs are given a file that exists.
    file = new LocalFile(activity.getCacheDir(), "notes.txt");
    file.createNewFile();
  }

  /**
   * Builds the least a fake app needs: package and class for the component that gets launched, an
   * ApplicationInfo with the same package, and a nonLocalizedLabel, which loadLabel returns
   * without any string resource.
   */
  private static ResolveInfo app(String packageName, String name, String label) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = name;
    info.activityInfo.applicationInfo = new ApplicationInfo();
    info.activityInfo.applicationInfo.packageName = packageName;
    info.nonLocalizedLabel = label;
    return info;
  }

  /**
   * Advances the main looper clock by two seconds, running everything posted up to then, delayed
   * work included.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /**
   * Depth-first: returns the root itself if it matches, else the first matching descendant, or
   * null when there is none.
   */
  private static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Renders each adapter row through getView and reads its title; a row without R.id.title is
   * taken as a header and written as "# " plus its R.id.text, which is how the expected lists mark
   * "Use a different app".
   */
  private static List<String> rows(ListView list) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      TextView text = row.findViewById(R.id.title);
      rows.add(text != null ? text.getText().toString() : "# " + ((TextView) row.findViewById(R.id.text)).getText());
    }
    return rows;
  }

  @Test
  public void sheetListsAppsOpensTheChosenOneAndSwitchesToShare() {
    Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(file.getUri(), "text/plain");
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(open, app(activity.getPackageName(), "Viewer", "Mine"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(open, app("com.b", "com.b.B", "Beta"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(open, app("com.d", "com.d.D", "Delta"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(open, app("com.c", "com.c.C", "Alpha"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, app("com.e", "com.e.E", "Echo"));

    FileIntentPickerDialog.newBuilder(file).setMimeType("text/plain").show(activity);
    idle();
    Dialog dialog = ((FileIntentPickerDialog) activity.getFragmentManager().findFragmentByTag("FileIntentPickerDialog")).getDialog();
    ListView list = dialog.findViewById(android.R.id.list);
    // The package's own app comes first, then the header, then the other apps sorted by label,
    // though they were registered as Beta, Delta, Alpha; Echo, registered only for the share
    // intent, is not listed.
    assertEquals(List.of("Mine", "# Use a different app", "Alpha", "Beta", "Delta"), rows(list));

    // A first tap selects, the second opens; "always" remembers the app for the type.
    list.performItemClick(null, 3, 3);
    // Position 3 is Beta (0 Mine, 1 header, 2 Alpha, 3 Beta), and selecting it enables button2.
    assertTrue(dialog.findViewById(R.id.button2).isEnabled());
    dialog.findViewById(R.id.button2).performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(new ComponentName("com.b", "com.b.B"), started.getComponent());
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(file.getUri(), started.getData());
    idle();

    FileIntentPickerDialog.newBuilder(file).setMimeType("text/plain").show(activity);
    idle();
    dialog = ((FileIntentPickerDialog) activity.getFragmentManager().findFragmentByTag("FileIntentPickerDialog")).getDialog();
    list = dialog.findViewById(android.R.id.list);
    // Beta, chosen with the button last time, now sits above the package's own app.
    assertEquals(List.of("Beta", "Mine", "# Use a different app", "Alpha", "Delta"), rows(list));
    // Position 4 now holds Delta, so these two taps take the open-on-second-tap path without
    // touching the button.
    list.performItemClick(null, 4, 4);
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    list.performItemClick(null, 4, 4);
    assertEquals(new ComponentName("com.d", "com.d.D"), shadowOf(activity).getNextStartedActivity().getComponent());
    idle();

    FileIntentPickerDialog.newBuilder(file).setMimeType("text/plain").show(activity);
    idle();
    dialog = ((FileIntentPickerDialog) activity.getFragmentManager().findFragmentByTag("FileIntentPickerDialog")).getDialog();
    list = dialog.findViewById(android.R.id.list);
    // imagebutton3 switches the same dialog to the share intent; the ListView object stays and
    // only its contents change.
    dialog.findViewById(R.id.imagebutton3).performClick();
    idle();
    assertEquals("Share using", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    assertEquals(List.of("Echo"), rows(list));
    // In the share sheet the Share button shares with the selected app and keeps the "always" app.
    list.performItemClick(null, 0, 0);
    assertEquals("Share", ((TextView) dialog.findViewById(R.id.button2)).getText().toString());
    dialog.findViewById(R.id.button2).performClick();
    started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, started.getAction());
    assertEquals(new ComponentName("com.e", "com.e.E"), started.getComponent());
    assertEquals(file.getUri(), started.getParcelableExtra(Intent.EXTRA_STREAM));
    // Delta was opened by a second tap and Echo by Share, yet the stored app for text/plain is
    // still Beta as package/class, so neither of those replaced it.
    assertEquals("com.b/com.b.B", Prefs.getInstance().get("file_intent_picker_last_opened_with_text/plain"));
  }

  @Test
  public void openAsPassesTheChosenTypeToTheActivity() {
    AsActivity as = Robolectric.buildActivity(AsActivity.class).setup().get();
    OpenAsDialog.newInstance(file).show(as.getFragmentManager(), "as");
    idle();
    Dialog dialog = ((OpenAsDialog) as.getFragmentManager().findFragmentByTag("as")).getDialog();
    ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
    assertEquals(6, list.getAdapter().getCount());
    list.performItemClick(null, 0, 0);
    assertEquals(file, as.file);
    assertEquals("image/*", as.mimeType);
  }
}
