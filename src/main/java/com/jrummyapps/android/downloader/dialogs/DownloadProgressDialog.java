/*
 * Dialog fragment that shows one download's percentage and closes with it. show passes the
 * Download through the arguments and registers for EventBus events, onStart registers again only
 * if needed, and onDestroy unregisters. Each handler runs on the main thread and acts only on
 * events whose download id matches, since the dialog holds a parcelled copy and not the object the
 * downloader updates.
 */
package com.jrummyapps.android.downloader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.R;
import com.jrummyapps.android.downloader.events.DownloadError;
import com.jrummyapps.android.downloader.events.DownloadFinished;
import com.jrummyapps.android.downloader.events.DownloadUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows a download's progress and closes when it finishes or fails.
 */
public class DownloadProgressDialog extends DialogFragment {

  public static void show(Activity activity, Download download) {
    DownloadProgressDialog dialog = new DownloadProgressDialog();
    Bundle args = new Bundle();
    args.putParcelable("download", download);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "DownloadProgressDialog");
    // Registered now, not first in onStart, so the end of a download that is over before the
    // dialog starts still closes it; the events reach the main thread after the dialog is added.
    EventBus.getDefault().register(dialog);
  }

  private Download download;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A copy of the caller's Download that shares its id; its progress fields are not updated, so
    // values are read from each event.
    download = getArguments().getParcelable("download");
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setMax(100);
    dialog.setTitle(download.getName());
    // Cancelling goes by id, so stopping this copy also stops the running download.
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.stop), (d, which) -> download.cancel());
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Kept registered until destroy, so an end event that arrives while the dialog is stopped
    // still dismisses it.
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadUpdate event) {
    if (event.download.getId() == download.getId()) {
      ((ProgressDialog) getDialog()).setProgress(event.download.getProgress());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadFinished event) {
    if (event.download.getId() == download.getId()) {
      // State loss is allowed because the event may come after the activity has saved its state.
      dismissAllowingStateLoss();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadError event) {
    if (event.download.getId() == download.getId()) {
      dismissAllowingStateLoss();
    }
  }
}
