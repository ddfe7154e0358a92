/*
 * Drives the Accept and Reject buttons of call notifications by sending their action
 * PendingIntents. It then checks what the app opened, posted to the reject backend, stopped and
 * cleared.
 */
package com.seldatix.seldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationActionReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

  /**
   * Sends action 0 (Accept) or 1 (Reject) of a notification that is showing, then idles the main
   * looper so the queued handling ends before any assertion; an id with no notification fails with
   * a NullPointerException.
   */
  private void tap(int notificationId, int action) throws Exception {
    Notification notification = shadowOf(notifications).getNotification(notificationId);
    notification.actions[action].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void acceptOpensTheCallAndRejectSendsTheReject() throws Exception {
    // The backend opens before the pushes, so the seldatix.api property already points at it when
    // Reject is tapped; closing it clears the property again.
    try (RejectServer backend = new RejectServer()) {
      Pushes.call("41", "7", "Ann Lee");
      Pushes.call("42", "8", "Bob Ray");

      tap(7, 0);
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
      assertEquals("seldatix://call/41", started.getDataString());
      assertNull(shadowOf(notifications).getNotification(7));
      // Accepting call 7 cancels only its own alarm, so call 8's alarm is still scheduled.
      assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

      tap(8, 1);
      assertEquals("POST application/json; utf-8 {\"consultation_id\":\"42\",\"cancel_token\":\"token-42\"}", backend.next(10));
      // The accept's activity was already taken off the queue above, so null here means Reject
      // opened nothing.
      assertNull(shadowOf(app).getNextStartedActivity());
      assertEquals(SeldatixFirebaseMessagingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
      assertEquals(0, notifications.getActiveNotifications().length);
      assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
  }
}
