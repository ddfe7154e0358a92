/*
 * Checks that when one call's auto-dismiss alarm fires, only that call's notification goes away
 * and the other call's notification stays.
 */
package com.seldatix.seldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AutoDismissNotificationTest {
  @Test
  public void firedAlarmRemovesItsNotificationOnly() {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    Pushes.call("41", "7", "Ann Lee");
    Pushes.call("42", "8", "Bob Ray");

    // Fires whichever alarm the shadow reports next; the last assertion expects that alarm to be
    // the one the first push scheduled for notification 7.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    // Runs the main-looper work that the fired alarm queued, so its handling has finished before
    // the notifications are counted.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, notifications.getActiveNotifications().length);
    assertNull(shadowOf(notifications).getNotification(7));
  }
}
