/*
 * Shows saved font backups in the grid inherited from BaseFontListFragment, reusing its
 * swipe-refresh, progress bar, FAB and logo views. Backups load on a background Worker whose
 * result is posted as a FinishedLoadingBackupsEvent and handled on the main thread. The FAB backs
 * up the default system font file and sets the re-read list directly. The list, the grid state and
 * the finishedLoading flag survive recreation. Delete events remove an entry from the adapter in
 * place, and tapping a backup opens FontRestoreDialog.
 */
package com.jrummyapps.fontfix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.FontSettingsActivity;
import com.jrummyapps.fontfix.adapters.FontBackupAdapter;
import com.jrummyapps.fontfix.dialogs.FontRestoreDialog;
import com.jrummyapps.fontfix.events.DeletedFontBackupEvent;
import com.jrummyapps.fontfix.events.FinishedLoadingBackupsEvent;
import com.jrummyapps.fontfix.models.FontBackup;
import com.jrummyapps.fontfix.utils.FontBackupHelper;
import com.jrummyapps.fontfix.utils.FontUtils;
import com.jrummyapps.fontfix.utils.IvoryHelper;
import com.jrummyapps.fontfix.work.OnCompleteListener;
import com.jrummyapps.fontfix.work.Worker;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupListFragment extends BaseFontListFragment implements SwipeRefreshLayout.OnRefreshListener {

  private static final String TAG = "BackupListFragment";

  /**
   * Holds the backup list; the event handlers mutate it directly through getBackups.
   */
  private final FontBackupAdapter adapter = new FontBackupAdapter();

  /**
   * Set to true once a load succeeds. The saved list is only reused on restore when this flag was
   * true.
   */
  private boolean finishedLoading;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter positions are offset by one row of grid columns. With 2 columns, a click on
        // position 5 maps to item 3, and clicks in the first row are ignored.
        position -= gridView.getNumColumns();
        if (position < 0) {
          return;
        }
        FontBackup fontBackup = adapter.getItem(position);
        FontRestoreDialog.show(getActivity(), fontBackup);
      }
    });

    hidePacks();
    hideFilterNamePlaceholder();

    swipeRefreshLayout.setOnRefreshListener(this);
    swipeRefreshLayout.setColorSchemeColors(getRadiant().primaryColor());

    fab.setContentDescription(getString(R.string.backups));

    // Either starts a fresh load or reuses saved state, so it must run after the grid and refresh
    // layout are set up above.
    onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.add(0, R.id.action_settings, 0, R.string.settings).setIcon(R.drawable.ic_settings_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_settings) {
      startActivity(new Intent(getActivity(), FontSettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys must match the ones read in onRestoreInstanceState.
    outState.putParcelable("BackupListFragment#gridView", gridView.onSaveInstanceState());
    outState.putParcelableArrayList("BackupListFragment#backups", adapter.getBackups());
    outState.putBoolean("BackupListFragment#finishedLoading", finishedLoading);
  }

  public void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      loadBackups();
    } else {
      ArrayList<FontBackup> backups = savedInstanceState.getParcelableArrayList("BackupListFragment#backups");
      finishedLoading = savedInstanceState.getBoolean("BackupListFragment#finishedLoading");
      Parcelable gridState = savedInstanceState.getParcelable("BackupListFragment#gridView");
      // If any saved piece is missing, or loading had not finished, nothing is restored here and
      // no new load is started either.
      if (finishedLoading && gridState != null && backups != null) {
        setBackups(backups);
        gridView.onRestoreInstanceState(gridState);
      }
    }
  }

  @Override
  public void onRefresh() {
    loadBackups();
  }

  @Override
  public void onClickedFab() {
    progressBar.setVisibility(View.VISIBLE);
    new Worker<ArrayList<FontBackup>>() {
      @Override
      public ArrayList<FontBackup> execute() {
        long timestamp = new Date().getTime();
        String filename = FontUtils.getDefaultSystemFontFile().getSystemFontFile().getName();
        FontBackupHelper.backup(filename, timestamp);
        // The full list is re-read after the backup so the new entry appears. A null result only
        // hides the progress bar.
        return FontBackupHelper.getBackups();
      }
    }.setOnCompleteListener(new OnCompleteListener<ArrayList<FontBackup>>() {
      @Override
      public void onComplete(ArrayList<FontBackup> fontBackups, Exception error) {
        progressBar.setVisibility(View.GONE);
        if (fontBackups != null) {
          setBackups(fontBackups);
        }
      }
    }).runInBackground();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(FinishedLoadingBackupsEvent event) {
    // An error or a null list shows the logo view. The exception is reported to Crashlytics only
    // when the user has given performance consent.
    if (event.error != null || event.backups == null) {
      if (IvoryHelper.hasPerformanceConsent()) {
        FirebaseCrashlytics.getInstance().recordException(event.error);
      }
      showLogoView();
    } else {
      finishedLoading = true;
      setBackups(event.backups);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DeletedFontBackupEvent event) {
    // Failed deletions and backups not in the current list are ignored. When the last item is
    // removed, the logo view replaces the empty grid.
    if (!event.success || !adapter.getBackups().contains(event.backup)) {
      return;
    }
    adapter.getBackups().remove(event.backup);
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0) {
      showLogoView();
    }
  }

  private void loadBackups() {
    new Worker<ArrayList<FontBackup>>() {
      @Override
      public ArrayList<FontBackup> execute() {
        return FontBackupHelper.getBackups();
      }
    }.setOnCompleteListener(new OnCompleteListener<ArrayList<FontBackup>>() {
      @Override
      public void onComplete(ArrayList<FontBackup> fontBackups, Exception error) {
        // The result goes through EventBus rather than updating views here, so the MAIN-thread
        // subscriber above handles it.
        EventBus.getDefault().post(new FinishedLoadingBackupsEvent(fontBackups, error));
      }
    }).runInBackground();
  }

  private void setBackups(ArrayList<FontBackup> backups) {
    // Stops any swipe-refresh spinner and hides the progress bar, whichever path delivered the
    // list. An empty list shows the logo view instead of the grid.
    swipeRefreshLayout.setRefreshing(false);
    adapter.setBackups(backups);
    adapter.notifyDataSetChanged();
    progressBar.setVisibility(View.GONE);
    if (backups.isEmpty()) {
      showLogoView();
    } else {
      svgLogo.setVisibility(View.GONE);
      svgBackground.setVisibility(View.GONE);
      gridView.setVisibility(View.VISIBLE);
    }
  }

}
