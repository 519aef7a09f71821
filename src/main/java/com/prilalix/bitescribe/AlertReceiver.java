/*
 * Turns an alarm armed by Alerts into a notification whose title, body and id come from the
 * alarm's extras, and tapping it brings MainActivity to the front. On Android 13 and later nothing
 * is posted unless notification permission has been granted.
 */
package com.prilalix.bitescribe;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/** Posts one precomputed alert notification from the title, body and id the alarm carries. */
public class AlertReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    // Makes sure the channel exists even when MainActivity has not run in this process.
    Alerts.createChannel(context);

    String baseId = intent.getStringExtra("id");

    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent tap = PendingIntent.getActivity(context, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    String body = intent.getStringExtra("body");
    Notification n = new Notification.Builder(context, Alerts.CHANNEL)
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(intent.getStringExtra("title"))
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setColor(0xFFDCB56B)
        .setAutoCancel(true)
        .setContentIntent(tap)
        .build();

    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // Hashing the item id means a repeat alert for the same window replaces its notification
    // instead of adding one; a missing id falls back to 1.
    if (nm != null) nm.notify(baseId != null ? baseId.hashCode() : 1, n);
  }
}
