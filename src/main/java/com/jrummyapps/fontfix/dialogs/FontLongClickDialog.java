/*
 * Offers a two-item menu for the font passed in its arguments. The first item flips its favourite
 * mark. The second downloads the font on a background Worker, then posts a
 * FontDetailsDownloadedFromListEvent with details for its preferred variant. A failed download
 * only shows a toast.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.events.FontDetailsDownloadedFromListEvent;
import com.jrummyapps.fontfix.models.FontDetails;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.utils.FontFavorites;
import com.jrummyapps.fontfix.utils.PackageFontsDownloader;
import com.jrummyapps.fontfix.work.Worker;

import org.greenrobot.eventbus.EventBus;

/**
 * The actions on a long-pressed font: mark or unmark it as a favourite, or install it once its
 * file is downloaded.
 */
public class FontLongClickDialog extends DialogFragment {

  public static void show(Activity activity, FontInfo font) {
    FontLongClickDialog dialog = new FontLongClickDialog();
    Bundle args = new Bundle();
    args.putSerializable("font", font);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "FontLongClickDialog");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final FontInfo font = (FontInfo) getArguments().getSerializable("font");
    // The favourite state is read once when the dialog is built. Both the label and the toggle use
    // that snapshot.
    final boolean favorite = FontFavorites.getSingleton().isFavorite(font);
    String[] actions = {getString(favorite ? R.string.remove_from_favorites : R.string.add_to_favorites), getString(R.string.install)};
    return new AlertDialog.Builder(getActivity())
        .setTitle(font.name)
        .setItems(actions, (dialog, which) -> {
          // Index 0 is the favourite item, matching the order of the actions array.
          if (which == 0) {
            FontFavorites.getSingleton().setFavorite(font, !favorite);
          } else {
            install(font);
          }
        })
        .create();
  }

  /**
   * Static, so the background work holds no reference to the dialog. Its result reaches EventBus
   * subscribers even after the dialog is gone.
   */
  private static void install(final FontInfo font) {
    new Worker<FontDetails>() {
      @Override
      public FontDetails execute() throws Exception {
        PackageFontsDownloader.download(font);
        return new FontDetails(font.getPreferredVariant());
      }
    }.setOnCompleteListener((details, error) -> {
      if (error != null) {
        Toasts.show(R.string.download_unsuccessful);
      } else {
        EventBus.getDefault().post(new FontDetailsDownloadedFromListEvent(font, details));
      }
    }).runInBackground();
  }
}
