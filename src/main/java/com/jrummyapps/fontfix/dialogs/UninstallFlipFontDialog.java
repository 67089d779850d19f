/*
 * Asks the user to confirm uninstalling the FlipFont package. On confirmation it launches the
 * system uninstall screen through an ACTION_UNINSTALL_PACKAGE intent with a package: URI. The
 * layout adds a checkbox, wired up in onStart, whose inverted state is saved under
 * FontInstaller.PREF_PROMPT_UNINSTALL_FLIPFONT_APK.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.utils.FlipFontUtils;
import com.jrummyapps.fontfix.utils.FontInstaller;

public class UninstallFlipFontDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Both the fragment and the AlertDialog are made non-cancelable, so back presses and outside
    // taps do not close it; only the buttons do.
    setCancelable(false);
    return new AlertDialog.Builder(getActivity())
        .setCancelable(false)
        .setView(R.layout.alertdialog_bottom_checkbox)
        .setTitle(R.string.flipfont)
        .setMessage(R.string.dialog_message_uninstall_flipfont)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + FlipFontUtils.FLIPFONT_PACKAGE)));
          }
        })
        .show();
  }

  @Override
  public void onStart() {
    super.onStart();
    Radiant radiant = Radiant.getInstance(getActivity());
    // getButton and findViewById need the dialog's views, which exist by onStart, so this setup is
    // not done in onCreateDialog.
    Button negativeButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
    CheckBox checkBox = getDialog().findViewById(R.id.checkbox);

    negativeButton.setTextColor(radiant.primaryTextColor());
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The value saved is the inverse of the checkbox, so ticking the box saves false and
        // unticking it saves true.
        Prefs.getInstance().save(FontInstaller.PREF_PROMPT_UNINSTALL_FLIPFONT_APK, !isChecked);
      }
    });
  }

}
