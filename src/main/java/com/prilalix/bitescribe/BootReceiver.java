/*
 * A reboot clears every AlarmManager alarm, so the fishing alerts the page last sent would never
 * fire until the app is opened again. This arms the stored list again once the device has booted.
 */
package com.prilalix.bitescribe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the stored alert list after a reboot. */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) Alerts.rearm(context);
  }
}
