/*
 * Shows a dialog with the progress and details of one download and keeps them current while it
 * runs. newInstance puts the Download in the arguments, and onCreateDialog reads it back, builds a
 * table of labelled rows and wraps it in an AlertDialog. While started, the fragment is registered
 * on the default EventBus. DownloadUpdate and DownloadFinished events for the same download id
 * then rewrite the rows, which are found by the view ids that addRow gives them. One positive
 * button cancels a running download, or opens the finished file.
 */
package com.jrummyapps.android.downloader.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.R;
import com.jrummyapps.android.downloader.events.DownloadFinished;
import com.jrummyapps.android.downloader.events.DownloadUpdate;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.util.MimeTypes;
import com.jrummyapps.android.util.ResUtils;
import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.android.widget.numberprogressbar.NumberProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManageDownloadDialog extends DialogFragment {

  @NonNull
  public static ManageDownloadDialog newInstance(@NonNull Download download) {
    ManageDownloadDialog dialog = new ManageDownloadDialog();
    Bundle args = new Bundle();
    args.putParcelable("download", download);
    dialog.setArguments(args);
    return dialog;
  }

  private Download download;
  private NumberProgressBar numberProgressBar;
  private TableLayout tableLayout;
  /**
   * True when the destination was unknown at creation, so the first DownloadUpdate fills in that
   * row once and then clears the flag.
   */
  private boolean setDestination;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The dialog works on the copy read from the arguments, and later events are matched to it
    // only by id.
    this.download = getArguments().getParcelable("download");

    View view = LayoutInflater.from(getActivity()).inflate(R.layout.downloader_dialog_notification_clicked, null);
    numberProgressBar = view.findViewById(R.id.progress);
    tableLayout = view.findViewById(R.id.properties);

    numberProgressBar.setProgress(download.getProgress());

    String destination;
    if (download.getDestinationFile() != null) {
      destination = download.getDestinationFile().getAbsolutePath();
    } else {
      destination = getString(R.string.unknown);
      setDestination = true;
    }

    // The name row is shown only when the name differs from the filename, so an equal name is not
    // listed twice.
    if (!TextUtils.equals(download.getName(), download.getFilename())) {
      addRow(R.id.name, R.string.name, download.getName());
    }
    addRow(R.id.file, R.string.file, download.getFilename());
    addRow(R.id.url, R.string.url, download.getUrl().toString());
    addRow(R.id.source, R.string.source, download.getHost());
    addRow(R.id.destination, R.string.destination, destination);
    // The remaining and downloaded rows get ids so the event handlers can later find and rewrite
    // their values.
    addRow(R.id.remaining, R.string.remaining, download.getTimeLeft(getActivity()));
    addRow(R.id.downloaded, R.string.downloaded, download.getDownloadAmount());

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.download_manager)
        .setView(view)
        .setNegativeButton(R.string.close, null)
        .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (download.isRunning()) {
              download.cancel();
            } else if (download.getDestinationFile() != null) {
              try {
                LocalFile file = download.getDestinationFile();
                Uri data = Uri.fromFile(file);
                String mimeType = MimeTypes.getInstance().getType(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(data, mimeType);
                getActivity().startActivity(intent);
              } catch (ActivityNotFoundException e) {
                // No installed app handles this file and type, so a toast is shown instead of
                // crashing.
                Toasts.show(R.string.cound_not_find_an_app_to_open_this_file);
              }
            }
          }
        })
        .create();
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStart can run more than once for the same fragment, so the check avoids a second
    // registration.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering here stops further events from touching the destroyed views. Closing the
    // dialog also finishes the host activity.
    EventBus.getDefault().unregister(this);
    getActivity().finish();
  }

  /**
   * MAIN thread mode delivers the event on the UI thread, so the handler may change views
   * directly.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(DownloadFinished downloadFinished) {
    // Events for other downloads are ignored; only a matching id changes this dialog.
    if (downloadFinished.download.getId() != download.getId()) {
      return;
    }

    numberProgressBar.setVisibility(View.INVISIBLE);

    TextView remaining = tableLayout.findViewById(R.id.remaining);
    TextView downloaded = tableLayout.findViewById(R.id.downloaded);

    remaining.setText(downloadFinished.download.getTimeLeft(getActivity()));
    downloaded.setText(downloadFinished.download.getDownloadAmount());

    AlertDialog alertDialog = (AlertDialog) getDialog();
    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // After it finishes, the positive button's click opens the file instead of cancelling, so the
    // label becomes "open".
    positiveButton.setText(R.string.open);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(DownloadUpdate downloadUpdate) {
    if (downloadUpdate.download.getId() != download.getId()) {
      return;
    }

    numberProgressBar.setProgress(downloadUpdate.download.getProgress());

    TextView remaining = tableLayout.findViewById(R.id.remaining);
    TextView downloaded = tableLayout.findViewById(R.id.downloaded);

    remaining.setText(downloadUpdate.download.getTimeLeft(getActivity()));
    downloaded.setText(downloadUpdate.download.getDownloadAmount());

    if (setDestination) {
      TextView destination = tableLayout.findViewById(R.id.destination);
      destination.setText(downloadUpdate.download.getDestinationFile().getAbsolutePath());
      setDestination = false;
    }
  }

  /**
   * Builds one row: a fixed 100dp single-line label and a value TextView, both with 6dp vertical
   * padding. The id goes on the value view only, so findViewById returns the text to update.
   */
  private void addRow(@IdRes int id, @StringRes int name, String value) {
    int padding = ResUtils.dpToPx(6f);
    int width = ResUtils.dpToPx(100f);

    TableRow tableRow = new TableRow(getActivity());

    TextView nameTV = new TextView(getActivity());
    nameTV.setLayoutParams(new TableRow.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    nameTV.setSingleLine(true);
    nameTV.setText(name);
    nameTV.setPadding(0, padding, 0, padding);

    TextView valueTV = new TextView(getActivity());
    valueTV.setPadding(0, padding, 0, padding);
    valueTV.setText(value);
    valueTV.setId(id);

    tableRow.addView(nameTV);
    tableRow.addView(valueTV);

    tableLayout.addView(tableRow);
  }

}
