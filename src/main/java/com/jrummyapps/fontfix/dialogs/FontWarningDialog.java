/*
 * Shows a warning that cannot be cancelled, naming the system font file that an install would
 * replace, and reports the user's choice over EventBus. The target file travels in the fragment
 * arguments and is read in onCreateDialog. While the dialog is started, it listens for
 * SelectedSystemFontEvent, which swaps the target and rewrites the message. The neutral button is
 * rewired in onStart so that it opens the system fonts list without closing the warning. The
 * checkbox writes the inverse of its state to the warning preference each time it changes.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.models.SystemFontFile;
import com.jrummyapps.fontfix.utils.FontInstaller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The warning before a system font is replaced with root. The file to replace can be changed
 * (SystemFontsDialog), the warning can be turned off, and the decision is posted as a
 * {@link FontInstallWarningDecisionEvent}.
 */
public class FontWarningDialog extends DialogFragment {

  /**
   * The file goes in as a Parcelable argument so it is still there when the fragment is recreated,
   * and the tag names the fragment in the fragment manager.
   */
  public static void show(Activity activity, SystemFontFile systemFontFile) {
    FontWarningDialog dialog = new FontWarningDialog();
    Bundle args = new Bundle();
    args.putParcelable("system_font_file", systemFontFile);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "FontWarningDialog");
  }

  /**
   * Starts as the argument value and is replaced when another system font is chosen; message()
   * reads it on every rebuild of the text.
   */
  private SystemFontFile systemFontFile;
  /**
   * Makes the first call to decide the only one that posts an event for this instance.
   */
  private boolean decided;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    systemFontFile = getArguments().getParcelable("system_font_file");
    // With cancelling off, back presses and outside touches do nothing, so the dialog closes only
    // through Cancel or Install, and each of those posts a decision.
    setCancelable(false);
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.warning)
        .setMessage(message())
        .setView(R.layout.alertdialog_bottom_checkbox)
        .setNegativeButton(android.R.string.cancel, (dialog, which) -> decide(false))
        .setPositiveButton(R.string.install, (dialog, which) -> decide(true))
        .setNeutralButton(R.string.system_fonts, null)
        .create();
  }

  private String message() {
    return getString(R.string.dialog_message_font_install_warning, systemFontFile.filename);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered on each start and unregistered in onStop, so font selections are received only
    // while the dialog is started.
    EventBus.getDefault().register(this);
    // super.onStart() shows the dialog, so its buttons and the inflated checkbox exist only from
    // here on; setting the neutral button's own View listener bypasses AlertDialog's
    // dismiss-on-click.
    AlertDialog dialog = (AlertDialog) getDialog();
    // The system fonts list opens over the warning, which stays until a decision.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> SystemFontsDialog.show(getActivity(), systemFontFile));
    ((CheckBox) dialog.findViewById(R.id.checkbox)).setOnCheckedChangeListener((button, checked) ->
        Prefs.getInstance().save(FontInstaller.PREF_SHOW_FONT_INSTALL_WARNING, !checked));
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(SystemFontsDialog.SelectedSystemFontEvent event) {
    // A null selection leaves the current target and the message as they are.
    if (event.systemFontFile != null) {
      systemFontFile = event.systemFontFile;
      ((AlertDialog) getDialog()).setMessage(message());
    }
  }

  /**
   * Both buttons end here, and only the first call posts: for example, Install posts install=true,
   * and any later call does nothing.
   */
  private void decide(boolean install) {
    if (!decided) {
      decided = true;
      EventBus.getDefault().post(new FontInstallWarningDecisionEvent(install));
    }
  }

  /**
   * Whether the user chose to install.
   */
  public static class FontInstallWarningDecisionEvent {

    /**
     * true when Install was pressed, false when Cancel was pressed.
     */
    public final boolean install;

    public FontInstallWarningDecisionEvent(boolean install) {
      this.install = install;
    }
  }
}
