/*
 * Feeds call, call-end and malformed pushes to the messaging service. It checks the call
 * notification, its channel and actions, the full-screen call-screen intent and the auto-dismiss
 * alarm, and what end and cancel pushes remove.
 */
package com.seldatix.seldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SeldatixFirebaseMessagingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

  /**
   * Returns the intent that the notification's full-screen PendingIntent would start, which
   * carries the call screen's extras.
   */
  private Intent fullScreenIntent(int notificationId) {
    return shadowOf(shadowOf(notifications).getNotification(notificationId).fullScreenIntent).getSavedIntent();
  }

  @Test
  public void callPushShowsCallNotification() {
    // Taken before the push, so it is a lower bound on the time the alarm was computed from.
    long before = System.currentTimeMillis();
    Pushes.call("41", "7", "Ann Lee");

    Notification notification = shadowOf(notifications).getNotification(7);
    assertEquals("seldatix_call", notification.getChannelId());
    assertEquals("Video call", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ann Lee is calling", notification.extras.getString(Notification.EXTRA_TEXT));
    // The channel must also be registered with the manager, not just named on the notification.
    assertEquals("seldatix_call", notifications.getNotificationChannel("seldatix_call").getId());

    Intent screen = fullScreenIntent(7);
    assertEquals(LockScreenActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("Ann Lee", screen.getStringExtra("TITLE"));
    assertEquals("seldatix://call/41", screen.getStringExtra("NOTIFICATION_URI"));
    assertEquals("41", screen.getStringExtra("CONSULTATION_ID"));
    assertEquals("token-41", screen.getStringExtra("CANCEL_TOKEN"));
    // The push carries the id as a string, but it arrives here as an int extra; -1 marks a missing
    // one.
    assertEquals(7, screen.getIntExtra("NOTIFICATION_ID", -1));

    assertEquals(2, notification.actions.length);
    assertEquals("Accept", notification.actions[0].title.toString());
    assertEquals("Reject", notification.actions[1].title.toString());

    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // The alarm's PendingIntent carries notification 7's id as an int extra.
    assertEquals(7, shadowOf(alarm.operation).getSavedIntent().getIntExtra("NOTIFICATION_ID", -1));
    long delay = alarm.triggerAtTime - before;
    // The alarm must fall 15 seconds after the push, with up to one second of slack for handling:
    // a push whose before is 1000 and whose trigger is 16200 gives 15200 ms, which passes.
    assertTrue("alarm " + delay + " ms later", delay >= 15000 && delay < 16000);
  }

  @Test
  public void eachCallScreenCarriesItsOwnMessage() {
    Pushes.call("41", "7", "Ann Lee");
    Pushes.call("42", "8", "Bob Ray");
    // Two calls showing at once must not share extras; each full-screen intent keeps the values
    // from its own push.
    assertEquals("Ann Lee", fullScreenIntent(7).getStringExtra("TITLE"));
    assertEquals("Bob Ray", fullScreenIntent(8).getStringExtra("TITLE"));
    assertEquals("seldatix://call/42", fullScreenIntent(8).getStringExtra("NOTIFICATION_URI"));
    assertEquals("42", fullScreenIntent(8).getStringExtra("CONSULTATION_ID"));
    assertEquals(8, fullScreenIntent(8).getIntExtra("NOTIFICATION_ID", -1));

    // A later message under a showing id replaces the notification, its call screen and its alarm.
    Pushes.call("43", "7", "Cy Doe");
    // There are still two notifications and two alarms, not three, and id 7 now shows the third
    // call.
    assertEquals(2, notifications.getActiveNotifications().length);
    assertEquals("Cy Doe", fullScreenIntent(7).getStringExtra("TITLE"));
    assertEquals("43", fullScreenIntent(7).getStringExtra("CONSULTATION_ID"));
    assertEquals(2, alarms.getScheduledAlarms().size());
  }

  @Test
  public void callPushWithoutUsableNotificationIdShowsNothing() {
    // One push has no notification_id and the other has a non-numeric one; neither may show a
    // notification or schedule an alarm.
    Pushes.receive("type", "call_android", "id", "41", "name", "Ann Lee");
    Pushes.receive("type", "call_android", "id", "41", "notification_id", "seven", "name", "Ann Lee");
    assertEquals(0, notifications.getActiveNotifications().length);
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void expiredPushIsIgnoredAndUnparsableDeadlineCountsAsNone() {
    // A deadline that has already passed drops the push.
    Pushes.receive("type", "call_android", "id", "41", "notification_id", "7", "deadline", "2020-01-01T00:00:00Z");
    assertNull(shadowOf(notifications).getNotification(7));

    Pushes.receive("type", "call_android", "id", "41", "notification_id", "7", "deadline", "2999-01-01T00:00:00Z");
    // A deadline that cannot be parsed counts as no deadline, so this push shows like any other.
    Pushes.receive("type", "call_android", "id", "42", "notification_id", "8", "deadline", "soon");
    assertNotNull(shadowOf(notifications).getNotification(7));
    assertNotNull(shadowOf(notifications).getNotification(8));
  }

  @Test
  public void callEndPushRemovesNotificationAlarmAndCallScreen() {
    Pushes.call("41", "7", "Ann Lee");
    Pushes.call("42", "8", "Bob Ray");
    // Opens the call screen for notification 7 so the end push below has a live screen to close.
    ActivityController<LockScreenActivity> screen = Robolectric.buildActivity(LockScreenActivity.class, fullScreenIntent(7)).setup();

    Pushes.receive("type", "call_end_android", "id", "41", "notification_id", "7");
    // Lets the queued main-looper work run before the screen is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(notifications).getNotification(7));
    // Only call 7's alarm is cancelled; call 8's alarm remains.
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertTrue(screen.get().isFinishing());

    // The cancel_call type clears call 8 the same way, leaving nothing shown or scheduled.
    Pushes.receive("type", "cancel_call", "id", "42", "notification_id", "8");
    assertEquals(0, notifications.getActiveNotifications().length);
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
