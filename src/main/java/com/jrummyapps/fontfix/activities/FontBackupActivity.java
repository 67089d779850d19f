/*
 * Screen that hosts a list of font backups. It migrates the backup directory first, adds
 * BackupListFragment to the content view on first creation, and sets a title drawn in a custom
 * typeface. Permission results go to Permiso first. Back presses go to the hosted fragment when it
 * is a FontListFragment that handles them.
 */
package com.jrummyapps.fontfix.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;

import com.jrummyapps.android.permiso.Permiso;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.radiant.tinting.SystemBarTint;
import com.jrummyapps.android.util.Jot;
import com.jrummyapps.android.util.TypefaceUtils;
import com.jrummyapps.fontfix.activities.base.BaseActivity;
import com.jrummyapps.fontfix.fragments.BackupListFragment;
import com.jrummyapps.fontfix.fragments.FontListFragment;
import com.jrummyapps.fontfix.utils.FontBackupHelper;
import com.jrummyapps.fontfix.utils.FontUtils;

/**
 * Activity that shows a list of font backups.
 */
public class FontBackupActivity extends BaseActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(Radiant.getInstance(this).backgroundColor()));

    FontBackupHelper.migrateBackupDirectory();
    // Only on a fresh start; after recreation the fragment manager restores the fragment that was
    // already added, and adding it again would stack a second copy.
    if (savedInstanceState == null) {
      getFragmentManager()
          .beginTransaction()
          .add(android.R.id.content, new BackupListFragment())
          .commit();
    }

    // If the title font or the action bar cannot be loaded, the failure is logged and ignored, and
    // the default title stays.
    try {
      Typeface typeface = TypefaceUtils.get("fonts/fff-tusj-subset.ttf");
      SpannableString title = FontUtils.typeface(typeface, "Backups");
      getSupportActionBar().setTitle(title);
    } catch (Exception e) {
      Jot.e(e);
    }
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // On Android 10 and higher, the action bar text is set to white on a dark action bar and to
    // black otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      boolean isDark = getRadiant().isDarkActionBar();
      new SystemBarTint(this).setActionBarTextColor(isDark ? Color.WHITE : Color.BLACK);
    }
  }

  /** {@inheritDoc} */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // When Permiso returns true it has consumed the result, and the default handling is skipped.
    if (Permiso.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override public void onBackPressed() {
    Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
    // The fragment gets the back press first; only when it returns false does the default
    // behaviour run.
    if (fragment instanceof FontListFragment && ((FontListFragment)fragment).onBackPressed()) {
      return;
    }
    super.onBackPressed();
  }

  @Override public int getThemeResId() {
    return getRadiant().getActionBarTheme();
  }
}
