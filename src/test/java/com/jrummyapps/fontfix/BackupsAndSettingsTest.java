/*
 * Runs the font backup screen and the settings screen under Robolectric. The backup test seeds two
 * backups through FontBackupHelper, then drives the activity's grid through listing, a new backup
 * from the button, a restore and three deletes, using await after each step because the grid
 * changes later rather than at once. The settings test checks the version summary, that the
 * install mode list writes to Prefs, the privacy center link, and the hidden action unlocked by
 * repeated taps on the version row.
 */
package com.jrummyapps.fontfix;

import static com.jrummyapps.fontfix.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.fontfix.activities.FontBackupActivity;
import com.jrummyapps.fontfix.activities.FontSettingsActivity;
import com.jrummyapps.fontfix.activities.PrivacyCenterActivity;
import com.jrummyapps.fontfix.analytics.IvoryAnalytics;
import com.jrummyapps.fontfix.dialogs.RebootPromptDialog;
import com.jrummyapps.fontfix.models.FontBackup;
import com.jrummyapps.fontfix.utils.FontBackupHelper;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import fontcatalogue.DeviceFonts;

@RunWith(RobolectricTestRunner.class)
public class BackupsAndSettingsTest {

  /**
   * Adapter positions below getNumColumns are skipped so the grid's first row is not read as a
   * backup; each later item is cast to FontBackup and its filename kept in grid order.
   */
  private static List<String> cells(GridView grid) {
    List<String> names = new ArrayList<>();
    for (int i = grid.getNumColumns(); i < grid.getAdapter().getCount(); i++) {
      names.add(((FontBackup) grid.getAdapter().getItem(i)).filename);
    }
    return names;
  }

  @Test
  public void backupsScreenListsMakesRestoresAndDeletes() throws Exception {
    DeviceFonts.install();
    // The timestamps 1000 and 2000 decide the order: the newer Italic backup is listed before
    // Bold.
    assertTrue(FontBackupHelper.backup("Roboto-Bold.ttf", 1000L));
    assertTrue(FontBackupHelper.backup("Roboto-Italic.ttf", 2000L));
    FontBackupActivity activity = Robolectric.buildActivity(FontBackupActivity.class).setup().get();
    GridView grid = activity.findViewById(R.id.grid);
    await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == grid.getNumColumns() + 2);
    assertEquals(List.of("Roboto-Italic.ttf", "Roboto-Bold.ttf"), cells(grid));
    assertEquals(View.GONE, activity.findViewById(R.id.packs).getVisibility());
    assertTrue(Prefs.getInstance().get("font_backup_directory_migrated", false));

    assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    activity.findViewById(R.id.fab).performClick();
    // The button makes a third backup, which goes to the top as the newest.
    await(() -> cells(grid).size() == 3);
    assertEquals("Roboto-Regular.ttf", cells(grid).get(0));

    // Columns + 2 is the third backup, Roboto-Bold.ttf, in the order Regular, Italic, Bold.
    int position = grid.getNumColumns() + 2;
    grid.performItemClick(null, position, position);
    // Idling runs the posted show so the dialog is the latest one; its positive button restores
    // that backup.
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> activity.getFragmentManager().findFragmentByTag("restored-backup-dialog") != null);
    assertTrue(activity.getFragmentManager().findFragmentByTag("restored-backup-dialog") instanceof RebootPromptDialog);
    ((DialogFragment) activity.getFragmentManager().findFragmentByTag("restored-backup-dialog")).dismiss();

    for (int i = 0; i < 3; i++) {
      // Each pass taps the first backup cell and deletes it with the neutral button; left is a
      // fresh local so the lambda captures an effectively final value, counting 2, 1, then 0.
      grid.performItemClick(null, grid.getNumColumns(), grid.getNumColumns());
      shadowOf(Looper.getMainLooper()).idle();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      int left = 2 - i;
      await(() -> cells(grid).size() == left);
    }
    // With no backups left the logo replaces the grid.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
    assertEquals(View.GONE, grid.getVisibility());
  }

  /**
   * Collects the text of every TextView under the view, depth-first, not only emoji.
   */
  private static void emojiTexts(View view, List<String> texts) {
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) emojiTexts(((ViewGroup) view).getChildAt(i), texts);
    }
  }

  @Test
  public void settingsScreen() throws Exception {
    FontSettingsActivity activity = Robolectric.buildActivity(FontSettingsActivity.class).setup().get();
    PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    assertEquals("5.5.0", fragment.findPreference("version").getSummary());

    // The install mode chosen here is the one FontInstaller reads.
    ListPreference mode = (ListPreference) fragment.findPreference("font_install_mode");
    assertEquals("AUTOMATIC", Prefs.getInstance().get("font_install_mode", "AUTOMATIC"));
    mode.setValue("ROOT");
    assertEquals("ROOT", Prefs.getInstance().get("font_install_mode", "AUTOMATIC"));

    Preference privacy = fragment.findPreference("privacy_center");
    assertEquals("Privacy center", privacy.getTitle());
    ((Preference.OnPreferenceClickListener) fragment).onPreferenceClick(privacy);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(PrivacyCenterActivity.class.getName(), started.getComponent().getClassName());

    // The list screen, where settings are opened from, adds the Ivory logger.
    Analytics.add(IvoryAnalytics.getInstance());
    // Cleared so index 0 below is the first event logged by these taps.
    Ivory_Java.Instance.Analytics.loggedEvents.clear();
    Preference version = fragment.findPreference("version");
    // Seven taps on the version row trigger the unlock event.
    for (int i = 0; i < 7; i++) {
      ((Preference.OnPreferenceClickListener) fragment).onPreferenceClick(version);
    }
    assertEquals("preference_unlocked_easter_egg", Ivory_Java.Instance.Analytics.loggedEvents.get(0)[0]);
    List<String> texts = new ArrayList<>();
    emojiTexts(activity.getWindow().getDecorView(), texts);
    // After the unlock every text on screen is non-Latin: one starts with an egg and none holds an
    // ASCII letter.
    assertTrue(texts.stream().anyMatch(t -> t.startsWith("🥚")));
    assertTrue(texts.stream().noneMatch(t -> t.matches(".*[A-Za-z].*")));
  }
}
