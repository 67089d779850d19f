/*
 * Lists the files in /system/fonts in a single-choice dialog. The row whose name matches the
 * SystemFontFile passed in the fragment arguments is preselected. Choosing a row parses that file
 * with FontUtils.from and posts a SelectedSystemFontEvent on the default EventBus. If parsing
 * throws IOException, an invalid-font toast is shown instead.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.models.SystemFontFile;
import com.jrummyapps.fontfix.utils.FontUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SystemFontsDialog extends DialogFragment {

  public static void show(Activity activity, SystemFontFile systemFontFile) {
    SystemFontsDialog dialog = new SystemFontsDialog();
    Bundle args = new Bundle();
    // Kept in the arguments so onCreateDialog can read it back, including after the fragment is
    // recreated.
    args.putParcelable("system_font_file", systemFontFile);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "SystemFontsDialog");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    Bundle args = getArguments();
    SystemFontFile systemFontFile = args.getParcelable("system_font_file");

    final File[] files = new File("/system/fonts").listFiles();

    String[] labels = new String[files.length];
    // Stays -1, meaning no row is preselected, when no file name matches.
    int selected = -1;

    for (int i = 0; i < labels.length; i++) {
      labels[i] = files[i].getName();
      if (labels[i].equals(systemFontFile.filename)) {
        selected = i;
      }
    }

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.system_fonts)
        .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              // files can be indexed by which because labels was filled in the same order, so row
              // 3 maps to files[3].
              SystemFontFile systemFontFile = FontUtils.from(files[which]);
              EventBus.getDefault().post(new SelectedSystemFontEvent(systemFontFile));
            } catch (IOException e) {
              Toasts.show(R.string.message_invalid_font);
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }

  /**
   * Carries the parsed font to EventBus subscribers; the field is final and set once in the
   * constructor.
   */
  public final static class SelectedSystemFontEvent {
    public final SystemFontFile systemFontFile;

    public SelectedSystemFontEvent(SystemFontFile systemFontFile) {
      this.systemFontFile = systemFontFile;
    }
  }
}
