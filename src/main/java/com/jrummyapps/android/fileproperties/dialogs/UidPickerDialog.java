/*
 * Shows the given user ids as a list and, on a choice, posts a SelectUidEvent. The event carries
 * the request code from show and the chosen Uid, so the caller can tell which request the answer
 * belongs to. The list and the code travel in the fragment arguments.
 */
package com.jrummyapps.android.fileproperties.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.jrummyapps.android.fileproperties.models.Uid;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Picks a user id from a list, then posts a {@link SelectUidEvent} with the request code.
 */
public class UidPickerDialog extends DialogFragment {

  public static void show(FragmentActivity activity, ArrayList<Uid> uids, int requestCode) {
    UidPickerDialog dialog = new UidPickerDialog();
    Bundle args = new Bundle();
    args.putParcelableArrayList("uids", uids);
    args.putInt("request_code", requestCode);
    dialog.setArguments(args);
    dialog.show(activity.getSupportFragmentManager(), "UidPickerDialog");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final ArrayList<Uid> uids = getArguments().getParcelableArrayList("uids");
    final int requestCode = getArguments().getInt("request_code");
    String[] names = new String[uids.size()];
    for (int i = 0; i < names.length; i++) {
      // Each row reads as the name and then the number, such as root (0); rows keep the list's
      // order, so the tapped index picks the same Uid.
      names[i] = uids.get(i).name + " (" + uids.get(i).uid + ")";
    }
    // No buttons are set; tapping a row posts the event and closes the list.
    return new AlertDialog.Builder(getActivity())
        .setItems(names, (dialog, which) -> EventBus.getDefault().post(new SelectUidEvent(requestCode, uids.get(which))))
        .create();
  }

  public static class SelectUidEvent {

    /** The request code the dialog was shown with. */
    public final int ownership;
    public final Uid uid;

    SelectUidEvent(int ownership, Uid uid) {
      this.ownership = ownership;
      this.uid = uid;
    }
  }
}
