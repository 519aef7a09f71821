/*
 * Exercises alert scheduling, notification posting and boot re-arming under Robolectric, reading
 * armed alarms from the shadow of the app's AlarmManager. Items come from item(), which sets each
 * alert time relative to the current clock, so whether an item is past depends only on the sign of
 * its minutes.
 */
package com.prilalix.bitescribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 5 and 6 and the alarm rules of job 4: Alerts, AlertReceiver and BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every alarm count below reads this shadow, which lists each alarm scheduled and not yet taken
   * off it.
   */
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

  /** An item at now + minutes, in seconds as the page sends it. */
  static JSONObject item(String id, long minutes) throws Exception {
    // The time is in seconds with a fraction: 30 minutes gives now plus 1,800,000 ms, divided by
    // 1000.0 to now plus 1800 seconds.
    return new JSONObject().put("id", id).put("title", "MAJOR " + id).put("body", "06:00")
        .put("at", (System.currentTimeMillis() + minutes * 60000) / 1000.0);
  }

  @Test public void schedulesFutureItemsUpToTheCapAndCancelsWhenOff() throws Exception {
    JSONArray items = new JSONArray().put(item("past", -5));
    // Items fall 30 through 90 minutes ahead, so 61 future ones plus the past one, and only 60 are
    // expected armed.
    for (int i = 0; i < 61; i++) items.put(item("w" + i, 30 + i));
    Alerts.schedule(app, true, items);
    assertEquals(60, alarms.getScheduledAlarms().size());

    // A shorter list leaves no alarm of the longer one behind.
    Alerts.schedule(app, true, new JSONArray().put(item("one", 30)));
    assertEquals(1, alarms.getScheduledAlarms().size());

    // Turning alerts off clears the alarms even though a list is still passed.
    Alerts.schedule(app, false, new JSONArray().put(item("one", 30)));
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  @Test public void bootRearmsTheStoredList() throws Exception {
    Alerts.schedule(app, true, new JSONArray().put(item("a", 30)).put(item("b", 90)).put(item("c", -1)));
    // A reboot clears every alarm.
    while (alarms.getNextScheduledAlarm() != null) {}

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The boot broadcast is queued on the main looper; idling runs BootReceiver, and only a and b
    // come back because c was already past.
    shadowOf(app.getMainLooper()).idle();
    assertEquals(2, alarms.getScheduledAlarms().size());
  }

  @Test public void firedAlarmPostsItsNotificationOncePerId() throws Exception {
    Alerts.schedule(app, true, new JSONArray().put(item("dx1", 30)));
    // The broadcast intent the armed alarm would deliver, handed straight to AlertReceiver below.
    Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    NotificationManager nm = app.getSystemService(NotificationManager.class);

    new AlertReceiver().onReceive(app, fired);
    assertEquals("without permission nothing is posted", 0, shadowOf(nm).size());

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    new AlertReceiver().onReceive(app, fired);
    // Two deliveries after the grant still leave a single notification, posted under the id's
    // hashCode.
    new AlertReceiver().onReceive(app, fired);
    assertEquals(1, shadowOf(nm).size());
    Notification n = shadowOf(nm).getNotification("dx1".hashCode());
    assertEquals(Alerts.CHANNEL, n.getChannelId());
    assertEquals("MAJOR dx1", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertNotNull(nm.getNotificationChannel(Alerts.CHANNEL));
  }
}
