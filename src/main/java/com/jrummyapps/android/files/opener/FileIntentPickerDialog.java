/*
 * Shows a bottom sheet of apps that can open or share a file, using ACTION_VIEW and ACTION_SEND
 * intents that carry the file's content Uri with read access granted. The Builder packs the file
 * and an optional MIME type into the fragment arguments. onCreateDialog reads them back and, when
 * no type was given, uses the one MimeTypes finds for the file. The sheet view calls back into
 * this fragment for each choice, and picking an app starts the intent aimed at that app's
 * activity. An app chosen with "always" is saved per MIME type in Prefs and handed back to the
 * sheet as the last app the type was opened with.
 */
package com.jrummyapps.android.files.opener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.util.MimeTypes;

/**
 * A sheet to open or share a file with an app. An app chosen with "always" for a MIME type comes
 * first the next time.
 */
public class FileIntentPickerDialog extends DialogFragment implements FileIntentPickerSheetView.IntentPickerCallback {

  /**
   * This is a prefix for the Prefs key; the MIME type is appended to it, so each type remembers
   * its own app.
   */
  private static final String PREF_LAST_OPENED_WITH = "file_intent_picker_last_opened_with_";

  public static Builder newBuilder(LocalFile file) {
    return new Builder(file);
  }

  private LocalFile file;
  private String mimeType;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The file and type are read from the arguments here, so they survive the fragment being
    // recreated from its saved arguments.
    file = getArguments().getParcelable("file");
    mimeType = getArguments().getString("mime_type");
    if (mimeType == null) {
      mimeType = MimeTypes.getInstance().getType(file);
    }
    // The Uri comes from the app's FileProvider, and FLAG_GRANT_READ_URI_PERMISSION lets the
    // chosen app read it.
    Uri uri = file.getUri();
    Intent openIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent shareIntent = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The saved component is stored as a flattened string; when nothing is saved, the sheet is
    // given null.
    String last = Prefs.getInstance().get(PREF_LAST_OPENED_WITH + mimeType);
    FileIntentPickerSheetView sheet = new FileIntentPickerSheetView.Builder(getActivity())
        .setCallback(this)
        .setOpenIntent(openIntent)
        .setShareIntent(shareIntent)
        .setLastOpenedWith(last != null ? ComponentName.unflattenFromString(last) : null)
        .create();
    BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
    dialog.setContentView(sheet);
    return dialog;
  }

  private void start(Intent intent, ResolveInfo app) {
    // The intent is copied before the class is set, so the sheet's own open and share intents stay
    // untouched while this copy goes only to the chosen activity.
    intent = new Intent(intent).setClassName(app.activityInfo.packageName, app.activityInfo.name);
    try {
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      // the app went away since the list was made
    }
    // The sheet is dismissed whether or not the app could be started.
    dismiss();
  }

  @Override
  public void onOpen(Intent openIntent, ResolveInfo appInfo, boolean always) {
    // The choice is saved before the app is started, so it is kept even if starting then fails.
    if (always) {
      ComponentName component = new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
      Prefs.getInstance().save(PREF_LAST_OPENED_WITH + mimeType, component.flattenToString());
    }
    start(openIntent, appInfo);
  }

  @Override
  public void onShare(Intent shareIntent, ResolveInfo appInfo) {
    start(shareIntent, appInfo);
  }

  @Override
  public void onCancel() {
    dismiss();
  }

  /** Sharing by NFC is set up in the system's NFC settings. */
  @Override
  public void onNfc() {
    try {
      getActivity().startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
    } catch (ActivityNotFoundException ignored) {
      // no NFC settings on this device
    }
  }

  @Override
  public void onOpenAs() {
    // The open-as dialog is shown on the same fragment manager before this sheet closes.
    OpenAsDialog.newInstance(file).show(getFragmentManager(), "OpenAsDialog");
    dismiss();
  }

  /** Shows the file's path, size and type. */
  @Override
  public void onInfo() {
    new AlertDialog.Builder(getActivity())
        .setTitle(file.getName())
        .setMessage(file.getAbsolutePath() + "\n" + Formatter.formatFileSize(getActivity(), file.length()) + "\n" + mimeType)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  public static class Builder {

    private final LocalFile file;
    private String mimeType;

    Builder(LocalFile file) {
      this.file = file;
    }

    /** The type to open and share the file as; the file's own type when none is set. */
    public Builder setMimeType(String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    /**
     * Shows the dialog under a fixed tag on the activity's framework FragmentManager and returns
     * it so the caller can keep a handle.
     */
    public FileIntentPickerDialog show(Activity activity) {
      FileIntentPickerDialog dialog = new FileIntentPickerDialog();
      Bundle args = new Bundle();
      args.putParcelable("file", file);
      // A null type is stored as it is, and onCreateDialog takes that as the signal to look the
      // type up.
      args.putString("mime_type", mimeType);
      dialog.setArguments(args);
      dialog.show(activity.getFragmentManager(), "FileIntentPickerDialog");
      return dialog;
    }
  }
}
