/*
 * Puts the font, its details, file, name and variant into the fragment arguments so they survive
 * recreation, and builds a confirmation from them. The install button posts a
 * RequestInstallFontEvent on the default EventBus with those same values, leaving the install to
 * whoever subscribes. Cancel just dismisses.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.events.RequestInstallFontEvent;
import com.jrummyapps.fontfix.models.FontDetails;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.utils.FontUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Confirms a font's install, then asks for it with a {@link RequestInstallFontEvent}.
 */
public class FontInstallDialog extends DialogFragment {

  /**
   * @param fontInfo    the catalogue font, or null for a local font file
   * @param fontDetails its details, or null
   * @param fontFile    the font file to install
   */
  public static void show(Activity activity, FontInfo fontInfo, FontDetails fontDetails, LocalFile fontFile,
                          String fontName, String variant) {
    FontInstallDialog dialog = new FontInstallDialog();
    Bundle args = new Bundle();
    args.putSerializable("font_info", fontInfo);
    args.putSerializable("font_details", fontDetails);
    args.putParcelable("font_file", fontFile);
    args.putString("font_name", fontName);
    args.putString("variant", variant);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "FontInstallDialog");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    String variant = args.getString("variant");
    String name = args.getString("font_name");
    // For a catalogue variant, the message shows the name followed by the variant's weight display
    // name in brackets. A local file has no variant and shows the bare name.
    if (variant != null) {
      name += " (" + FontUtils.getVariantDisplayName(FontUtils.getWeightClass(variant)) + ")";
    }
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.install_font)
        .setMessage(getString(R.string.dialog_message_install_font, name))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.install, (dialog, which) -> EventBus.getDefault().post(new RequestInstallFontEvent(
            (FontInfo) args.getSerializable("font_info"), (FontDetails) args.getSerializable("font_details"),
            args.getParcelable("font_file"), args.getString("font_name"), args.getString("variant"))))
        .create();
  }
}
