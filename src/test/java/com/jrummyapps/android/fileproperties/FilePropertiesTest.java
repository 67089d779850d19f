package com.jrummyapps.android.fileproperties;

import static com.jrummyapps.fontfix.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.drawable.CircleDrawable;
import com.jrummyapps.android.drawable.TextDrawable;
import com.jrummyapps.android.fileproperties.fragments.AppDetailsFragment;
import com.jrummyapps.android.fileproperties.fragments.PermissionsFragment;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.fontfix.activities.FontListActivity;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FilePropertiesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private FragmentActivity activity;

  @Before
  public void setUp() {
    App.init(RuntimeEnvironment.getApplication());
    activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
  }

  private View show(Fragment fragment) {
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    return fragment.getView();
  }

  private static List<String> rows(TableLayout table) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
    }
    return rows;
  }

  /** The app's own compiled resources and manifest form an APK that the package manager reads. */
  private LocalFile apk() throws Exception {
    File apk = new File(folder.getRoot(), "app.apk");
    Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
    return new LocalFile(apk);
  }

  private static String percent(TextView legend) throws Exception {
    Object circle = legend.getCompoundDrawables()[0];
    Field foreground = CircleDrawable.class.getDeclaredField("foreground");
    foreground.setAccessible(true);
    Field text = TextDrawable.class.getDeclaredField("text");
    text.setAccessible(true);
    return text.get(foreground.get(circle)).toString();
  }

  @Test
  public void appDetailsShowNamePermissionsMetadataAndButton() throws Exception {
    LocalFile apk = apk();
    View view = show(AppDetailsFragment.newInstance(apk));
    Button button = view.findViewById(R.id.main_app_button);
    TableLayout table = view.findViewById(R.id.properties_table);
    await(() -> button.isEnabled() && table.getChildCount() == 8);

    assertEquals("Font Installer", ((TextView) view.findViewById(R.id.app_name)).getText().toString());
    LinearLayout permissions = view.findViewById(R.id.permissions_layout);
    assertEquals(View.VISIBLE, permissions.getVisibility());
    assertEquals(activity.getPackageManager().getPackageArchiveInfo(apk.path, android.content.pm.PackageManager.GET_PERMISSIONS)
        .requestedPermissions.length, permissions.getChildCount());
    List<String> rows = rows(table);
    assertEquals("Package=com.jrummy.font.installer.free", rows.get(0));
    assertEquals("Version=5.5.0", rows.get(1));
    assertEquals("Target SDK=34", rows.get(4));
    assertTrue(rows.get(7).startsWith("MD5="));
    // Installed (it is this app) with its launcher activity.
    assertEquals(activity.getString(R.string.open), button.getText().toString());
    button.performClick();
    ComponentName launcher = new ComponentName(activity, FontListActivity.class);
    assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());

    // Installed without a launcher activity, with storage figures.
    PackageStats stats = new PackageStats(activity.getPackageName());
    stats.codeSize = 1000;
    stats.dataSize = 3000;
    stats.cacheSize = 5;
    shadowOf(activity.getPackageManager()).addPackage(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0), stats);
    View again = show(AppDetailsFragment.newInstance(apk));
    Button info = again.findViewById(R.id.main_app_button);
    await(info::isEnabled);
    assertEquals(activity.getString(R.string.app_info), info.getText().toString());
    // The storage chart's legend: each part's share of the app's storage.
    TextView cache = again.findViewById(R.id.text_used);
    await(() -> cache.getVisibility() == View.VISIBLE);
    assertEquals("24%", percent(again.findViewById(R.id.text_item)));
    assertEquals("74%", percent(again.findViewById(R.id.text_free)));
    assertEquals("< 1%", percent(cache));
    assertTrue(cache.getText().toString().startsWith("CACHE"));
    assertTrue(again.findViewById(R.id.button_clear_data).isEnabled());

  }

  @Test
  public void permissionsEditorShowsAndChangesTheModeThroughRoot() throws Exception {
    File file = folder.newFile("font.ttf");
    Files.setPosixFilePermissions(file.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-r--r--"));
    View view = show(PermissionsFragment.newInstance(new LocalFile(file)));
    assertEquals("-rw-r--r--", ((TextView) view.findViewById(R.id.text_perm)).getText().toString());
    assertEquals("0644", ((TextView) view.findViewById(R.id.text_octal)).getText().toString());
    assertTrue(((CheckBox) view.findViewById(R.id.permissions_owner_write)).isChecked());
    assertEquals("root", ((TextView) view.findViewById(R.id.text_owner)).getText().toString());

    ((CheckBox) view.findViewById(R.id.permissions_owner_execute)).setChecked(true);
    ((CheckBox) view.findViewById(R.id.permissions_others_read)).setChecked(false);
    assertEquals("0740", ((TextView) view.findViewById(R.id.text_octal)).getText().toString());
    view.findViewById(R.id.button_apply_chmod).performClick();
    await(() -> new LocalFile(file).getFilePermission().mode.equals("0740")
        && view.getRootView().findViewById(R.id.snackbar_text) != null);
    assertEquals(activity.getString(R.string.changes_applied_successfully),
        ((TextView) view.getRootView().findViewById(R.id.snackbar_text)).getText().toString());
  }

  @Test
  public void picassoLoadsAppIconsThroughTheHandler() throws Exception {
    Callable<Bitmap> load = () -> Picasso.with(activity).load(Uri.parse("pkg:" + activity.getPackageName())).get();
    Bitmap icon = Executors.newSingleThreadExecutor().submit(load).get(20, TimeUnit.SECONDS);
    assertNotNull(icon);
    assertTrue(icon.getWidth() > 0);
  }
}
