/*
 * Schedules and cancels a one-time wake-up alarm that removes a posted notification after a delay.
 * setAlarm sends a broadcast back to this same receiver, carrying the notification id and using
 * that id as the PendingIntent request code. onReceive then cancels the notification with that id.
 * cancelAlarm rebuilds the matching PendingIntent so the pending alarm can be dropped, for example
 * when the call is answered first.
 */
package com.seldatix.seldatix;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoDismissNotification extends BroadcastReceiver {
  private final String TAG = AutoDismissNotification.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // When the extra is missing, the id falls back to 0, so notification 0 is cancelled.
    manager.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
  }

  public void setAlarm(Context context, Integer notificationId, String uri, String title, Long timeInMillis, String deadline) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, AutoDismissNotification.class);
    intent.putExtra("NOTIFICATION_ID", notificationId);
    intent.putExtra("NOTIFICATION_URI", uri);
    intent.putExtra("NOTIFICATION_TITLE", title);
    intent.putExtra("DEADLINE", deadline);
    PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    // The delay is relative to the current wall-clock time: a timeInMillis of 15000 fires about
    // fifteen seconds from now and wakes the device if it is asleep.
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMillis, alarmPendingIntent);
  }

  public void cancelAlarm(Context context, Integer notificationId) {
    Intent intent = new Intent(context, AutoDismissNotification.class);
    intent.putExtra("NOTIFICATION_ID", notificationId);
    // Extras are left out because PendingIntent matching ignores them; the component and the
    // request code alone identify the alarm that setAlarm created.
    PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(alarmPendingIntent);
  }
}
