/*
 * Lets the user browse folders in a list dialog, starting from the folder in its arguments or from
 * external storage. open() refills two lists side by side: files holds the File objects and the
 * adapter holds their labels, so a tapped position points to the same entry in both. Tapping a
 * folder reloads the list in place. Tapping a file hands it to the activity when the activity
 * implements OnFileSelectedListener, then closes the dialog.
 */
package com.jrummyapps.android.files.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.comparator.FileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Walks the folders and hands the picked file to the activity's {@link OnFileSelectedListener}.
 */
public class FilePickerDialog extends DialogFragment {

  private static final String PARENT = "..";

  public static void show(Activity activity) {
    show(activity, new LocalFile(Environment.getExternalStorageDirectory()));
  }

  public static void show(Activity activity, LocalFile startDir) {
    FilePickerDialog dialog = new FilePickerDialog();
    Bundle args = new Bundle();
    args.putParcelable("dir", startDir);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "FilePickerDialog");
  }

  /**
   * Kept in the same order as the adapter's rows; each entry added to one must be matched in the
   * other, or taps would pick the wrong file.
   */
  private final List<File> files = new ArrayList<>();
  private ArrayAdapter<String> adapter;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(" ")
        .setAdapter(adapter, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    // The tap handler is attached once the dialog is shown, because a folder tap must keep the
    // dialog open and reload it rather than close it.
    dialog.setOnShowListener(d -> {
      ListView list = dialog.getListView();
      list.setOnItemClickListener((parent, view, position, id) -> {
        File file = files.get(position);
        if (file.isDirectory()) {
          open(dialog, file);
        } else {
          // If the host activity does not implement the listener, the pick is dropped, but the
          // dialog still closes.
          if (getActivity() instanceof OnFileSelectedListener) {
            ((OnFileSelectedListener) getActivity()).onPickedFile(new LocalFile(file));
          }
          dismiss();
        }
      });
    });
    // The list is filled before the dialog is returned, so it opens already showing the start
    // folder.
    open(dialog, (File) getArguments().getParcelable("dir"));
    return dialog;
  }

  /** Lists the folder: its parent first, then its folders and files by name. */
  private void open(AlertDialog dialog, File directory) {
    files.clear();
    adapter.clear();
    // The filesystem root has no parent, so no ".." row is added there.
    if (directory.getParentFile() != null) {
      files.add(directory.getParentFile());
      adapter.add(PARENT);
    }
    // listFiles returns null for a folder that cannot be read, and then only the parent row is
    // shown.
    File[] children = directory.listFiles();
    if (children != null) {
      List<File> sorted = new ArrayList<>(Arrays.asList(children));
      FileComparator.sort(sorted, 0, true);
      for (File child : sorted) {
        files.add(child);
        // Only the label gets the trailing slash for folders; the File kept in files is unchanged.
        adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
      }
    }
    dialog.setTitle(directory.getAbsolutePath());
  }

  public interface OnFileSelectedListener {

    void onPickedFile(LocalFile file);
  }
}
