/*
 * Turns a broadcast into a notification whose title, text and link come from RemoteConfig.
 * pendingIntent builds the broadcast that targets this receiver. With request code 0 and
 * FLAG_UPDATE_CURRENT, every call yields the same PendingIntent for this receiver.
 */
package com.jrummyapps.fontfix.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.remoteconfig.RemoteConfig;

/**
 * Fires ten minutes after "Play" in the Snowboard Party dialog and shows a notification inviting
 * back to the game.
 */
public class SnowAspenEventReceiver extends BroadcastReceiver {

  static final String CHANNEL_ID = "snow_aspen_event";
  static final int NOTIFICATION_ID = 7301;

  public static PendingIntent pendingIntent(Context context) {
    Intent intent = new Intent(context, SnowAspenEventReceiver.class);
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating the channel on each broadcast adds no duplicate: an existing channel id is kept,
    // and only its name is updated.
    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, RemoteConfig.getString("snow_aspen_title"),
        NotificationManager.IMPORTANCE_DEFAULT));
    // Tapping the notification opens the configured link with whatever app handles ACTION_VIEW for
    // it.
    Intent open = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(RemoteConfig.getString("snow_aspen_play_button_link")));
    // The fixed id makes a new notification replace the previous one, and auto-cancel removes it
    // once it is tapped.
    manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.play_button_background)
        .setContentTitle(RemoteConfig.getString("snow_aspen_title"))
        .setContentText(RemoteConfig.getString("snow_aspen_description"))
        .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
        .setAutoCancel(true)
        .build());
  }
}
