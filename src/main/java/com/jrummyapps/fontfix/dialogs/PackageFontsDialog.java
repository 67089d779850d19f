/*
 * Lists a font pack's font names, one per line, and offers to buy the pack. show reduces the
 * FontInfo list to names and stores them with the pack in the fragment arguments. message and
 * onBuy read those arguments back, so a recreated dialog needs neither the original list nor the
 * original pack.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.utils.FontPackage;
import com.jrummyapps.fontfix.utils.Monetize;

import java.util.ArrayList;

/**
 * A font pack's fonts, and the offer to buy the pack.
 */
public class PackageFontsDialog extends OfferDialog {

  public static final String TAG = "PackageFontsDialog";

  public static void show(Activity activity, FontPackage pack, ArrayList<FontInfo> fonts) {
    // Only the names are kept because the message shows nothing else; an empty list gives an empty
    // message.
    ArrayList<String> names = new ArrayList<>();
    for (FontInfo font : fonts) {
      names.add(font.name);
    }
    PackageFontsDialog dialog = new PackageFontsDialog();
    Bundle args = new Bundle();
    // Stored as a Serializable, which is why onBuy casts it back to FontPackage.
    args.putSerializable("pack", pack);
    args.putStringArrayList("fonts", names);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), TAG);
  }

  @Override int title() {
    return R.string.font_pack;
  }

  @Override CharSequence message() {
    return TextUtils.join("\n", getArguments().getStringArrayList("fonts"));
  }

  @Override int button() {
    return R.string.buy;
  }

  @Override void onBuy() {
    Monetize.purchasePack(getActivity(), (FontPackage) getArguments().getSerializable("pack"));
  }
}
