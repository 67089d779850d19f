/*
 * Shows a backup's font and file name and offers restore, delete or cancel. Restore and delete
 * each start a FontBackupHelper task in the background, so the dialog closes at once instead of
 * waiting for the work.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.models.FontBackup;
import com.jrummyapps.fontfix.utils.FontBackupHelper;

/**
 * Restores a backed-up system font or deletes the backup.
 */
public class FontRestoreDialog extends DialogFragment {

  public static void show(Activity activity, FontBackup backup) {
    FontRestoreDialog dialog = new FontRestoreDialog();
    Bundle args = new Bundle();
    // The backup is stored as a Parcelable in the arguments, so onCreateDialog can rebuild the
    // dialog after recreation.
    args.putParcelable("backup", backup);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "FontRestoreDialog");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final FontBackup backup = getArguments().getParcelable("backup");
    return new AlertDialog.Builder(getActivity())
        .setTitle(backup.fontname)
        .setMessage(getString(R.string.dialog_message_restore_backup, backup.fontname, backup.filename))
        .setPositiveButton(R.string.restore, (dialog, which) -> new FontBackupHelper.RestoreFontBackup(backup).runInBackground())
        .setNeutralButton(R.string.delete, (dialog, which) -> new FontBackupHelper.DeleteFontBackup(backup).runInBackground())
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }
}
