/*
 * Keeps the latest alert list sent by the page and arms one RTC_WAKEUP alarm per future entry,
 * each delivering its title, body and id to AlertReceiver. schedule takes a new list and rearm
 * replays the stored one; both are synchronized and go through arm, which first cancels everything
 * armed before. Two preferences are shared between calls: the list as JSON and how many alarms
 * were armed last time.
 */
package com.prilalix.bitescribe;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules fishing-window notifications. The web page computes the list of alerts; we
 *  receive the finished list over JavascriptInterface and arm one AlarmManager alarm per
 *  entry. Nothing here re-derives times. */
final class Alerts {

  static final String CHANNEL = "fishing_alerts";
  private static final String PREFS = "alerts";
  private static final String KEY_ITEMS = "items";
  private static final String KEY_COUNT = "count";

  private Alerts() {}

  static void createChannel(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // The early return lets every launch and every received alarm call this cheaply.
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL,
        c.getString(R.string.alerts_channel), NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("A heads-up before the good fishing windows you picked in Settings");
    nm.createNotificationChannel(ch);
  }

  /** Persists the list it was handed (or an empty one when alerts are off), cancels whatever
   *  was armed before, and arms the new set. */
  static synchronized void schedule(Context c, boolean on, JSONArray items) {
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(KEY_ITEMS, on ? items.toString() : "[]").apply();
    arm(c, on ? items : new JSONArray());
  }

  /** Re-arms the alarms from the last stored list. */
  static synchronized void rearm(Context c) {
    try {
      String json = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]");
      // Unreadable stored JSON throws before arm runs, so the alarms already armed stay as they
      // are.
      arm(c, new JSONArray(json));
    } catch (Exception ignore) {}
  }

  /**
   * Equal to the 60-item cap the page applies before posting.
   */
  private static final int MAX_ARMED = 60;

  private static void arm(Context c, JSONArray items) {
    AlarmManager am = c.getSystemService(AlarmManager.class);
    if (am == null) return;
    SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    // Alarms are keyed by request code (their index). Sweep at least the previous count
    // and the cap so a shorter list leaves no old alarm behind.
    int prev = sp.getInt(KEY_COUNT, 0);
    int ceiling = Math.max(prev, MAX_ARMED);
    for (int i = 0; i < ceiling; i++) {
      // PendingIntent matching ignores extras, so a bare intent with the same request code finds
      // the earlier alarm; FLAG_NO_CREATE yields null where none exists.
      PendingIntent old = PendingIntent.getBroadcast(c, i,
          new Intent(c, AlertReceiver.class),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
      if (old != null) { am.cancel(old); old.cancel(); }
    }

    long now = System.currentTimeMillis();
    int n = 0;
    for (int i = 0; i < items.length() && n < MAX_ARMED; i++) {
      JSONObject it = items.optJSONObject(i);
      if (it == null) continue;
      // at is in seconds and may be fractional, so 12.5 becomes 12500 ms; a missing at gives 0,
      // which the next check skips.
      long t = (long) (it.optDouble("at", 0) * 1000d);
      if (t <= now + 5000) continue; // already fired or about to
      // Request code n counts only armed entries, so codes stay contiguous from 0 and the next
      // sweep reaches all of them.
      PendingIntent pi = PendingIntent.getBroadcast(c, n,
          new Intent(c, AlertReceiver.class)
              .putExtra("title", it.optString("title", "BiteScribe"))
              .putExtra("body", it.optString("body", ""))
              .putExtra("id", it.optString("id", "dx" + t)),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // On Android 12 and later without exact-alarm access the system may deliver this alarm late.
      if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); // inexact when exact alarms are not allowed
      } else {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
      }
      n++;
    }
    sp.edit().putInt(KEY_COUNT, n).apply();
  }
}
