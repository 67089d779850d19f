package com.jrummyapps.fontfix.utils.base;

import android.app.Dialog;
import android.os.Build;
import android.view.Window;

public class DialogUtils {

  /** Before Android 5.0 a plain Dialog has a title area; it is removed there. */
  public static void hideDialogHeaderOnApiLower21(Dialog dialog) {
    if (Build.VERSION.SDK_INT < 21) {
      // requestWindowFeature throws once the dialog's content is set, so this must be called
      // before setContentView.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
  }

  private DialogUtils() {
    throw new AssertionError("no instances");
  }
}
