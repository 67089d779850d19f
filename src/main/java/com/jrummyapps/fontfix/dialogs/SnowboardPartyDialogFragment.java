/*
 * Shows a promotional dialog whose title, description, play-button label and play-button link all
 * come from RemoteConfig. The static show method skips display when the host is a
 * BaseFontListActivity that reports it is not displayed. onCreateDialog reads the link into
 * btnUrl, which onClick uses later. Tapping the action button schedules an alarm for
 * SnowAspenEventReceiver ten minutes ahead and opens the link. Any click dismisses the dialog.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.base.BaseFontListActivity;
import com.jrummyapps.fontfix.receivers.SnowAspenEventReceiver;
import com.jrummyapps.fontfix.remoteconfig.RemoteConfig;
import com.jrummyapps.fontfix.utils.Views;
import com.jrummyapps.fontfix.utils.base.DialogUtils;

public class SnowboardPartyDialogFragment extends DialogFragment implements View.OnClickListener {

  private static final String TAG = "DialogPromoGameFragment";
  private static final String PLAY_BUTTON_TITLE_KEY = "snow_aspen_play_button_title";
  private static final String PLAY_BUTTON_LINK_KEY = "snow_aspen_play_button_link";
  private static final String TITLE_KEY = "snow_aspen_title";
  private static final String DESCRIPTION_KEY = "snow_aspen_description";

  private String btnUrl;

  /**
   * Only a BaseFontListActivity is gated by isDisplayed; any other activity always gets the
   * dialog.
   */
  public static void show(Activity activity) {
    if (activity instanceof BaseFontListActivity) {
      if (((BaseFontListActivity) activity).isDisplayed()) {
        new SnowboardPartyDialogFragment().show(activity.getFragmentManager(), TAG);
      }
    } else {
      new SnowboardPartyDialogFragment().show(activity.getFragmentManager(), TAG);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Get remote config values
    btnUrl = RemoteConfig.getString(PLAY_BUTTON_LINK_KEY);
    String title = RemoteConfig.getString(TITLE_KEY);
    String description = RemoteConfig.getString(DESCRIPTION_KEY);
    String btnTitle = RemoteConfig.getString(PLAY_BUTTON_TITLE_KEY);

    // Build dialog view
    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_snowboard_party_aspen, null, false);
    Dialog dialog = new Dialog(getActivity());
    dialog.setContentView(dialogView);
    Window window = dialog.getWindow();
    if (window != null) {
      // The transparent window background removes the default dialog backdrop, so only the
      // inflated layout is drawn.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // Hide header
    DialogUtils.hideDialogHeaderOnApiLower21(dialog);

    // Setup buttons
    TextView btnAction = dialogView.findViewById(R.id.tv_action);
    btnAction.setOnClickListener(this);
    Views.setBackground(btnAction, R.drawable.play_button_background, true);
    TextView btnClose = dialogView.findViewById(R.id.tv_close);
    btnClose.setOnClickListener(this);
    btnAction.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.play_button_background));

    // Load the font
    String font = "fonts/nunito_bold.ttf";
    // The font is loaded from the app's assets each time the dialog is created, then applied to
    // the title, the body and both buttons.
    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), font);

    // Get text views
    TextView titleTv = dialogView.findViewById(R.id.tv_title);
    TextView descTv = dialogView.findViewById(R.id.tv_body);

    // Apply font to views
    titleTv.setTypeface(typeface);
    descTv.setTypeface(typeface);
    btnAction.setTypeface(typeface);
    btnClose.setTypeface(typeface);

    // Set text on views
    titleTv.setText(title);
    descTv.setText(description);
    btnAction.setText(btnTitle);

    return dialog;
  }

  @Override
  public void onClick(View v) {
    // Only the action button sets the alarm and opens the link. A null btnUrl skips both, but the
    // dialog is still dismissed below.
    if (v.getId() == R.id.tv_action && btnUrl != null) {
      // 10 * 60 * 1000 = 600000 ms, so the alarm is ten minutes from now in wall-clock time.
      // RTC_WAKEUP wakes the device when it fires.
      long timeInMillis = System.currentTimeMillis() + 10 * 60 * 1000;
      AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, SnowAspenEventReceiver.pendingIntent(getActivity()));

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(btnUrl));
      // resolveActivity returns null when no app can handle the URL, and startActivity is then
      // skipped. The alarm above is already set either way.
      if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
        startActivity(intent);
      }
    }
    // Runs for every click, including the close button.
    dismiss();
  }

}
