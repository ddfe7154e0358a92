/*
 * Tests the full-screen call screen: caller name and initials, ringing that depends on the
 * FALL_BACK extra, closing on a timeout or a close broadcast, and what Accept and Reject open,
 * post and clear. Each screen comes either from the full-screen intent of a simulated call push or
 * from a bare intent with chosen extras.
 */
package com.seldatix.seldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

  /**
   * setup() takes the activity through create, start and resume, so its views can be looked up
   * once this returns.
   */
  private ActivityController<LockScreenActivity> open(Intent intent) {
    return Robolectric.buildActivity(LockScreenActivity.class, intent).setup();
  }

  /** The call screen as the full-screen intent of a call push opens it. */
  private LockScreenActivity openFromCall(String id, String notificationId, String name) {
    Pushes.call(id, notificationId, name);
    // The push carries the notification id as a string, but the notification manager keys on an
    // int; the saved intent is what the full-screen PendingIntent would start.
    Intent intent = shadowOf(shadowOf(notifications).getNotification(Integer.parseInt(notificationId)).fullScreenIntent).getSavedIntent();
    return open(intent).get();
  }

  private String text(LockScreenActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void showsCallerNameAndInitials() {
    LockScreenActivity screen = openFromCall("41", "7", "jane van doe");
    assertEquals("jane van doe", text(screen, R.id.callerName));
    // Initials are the upper-cased first letter of each word, so jane van doe gives JVD.
    assertEquals("JVD", text(screen, R.id.icon_text));

    // With no extras the name falls back to SeldaTix, which gives the single initial S.
    LockScreenActivity unnamed = open(new Intent(app, LockScreenActivity.class)).get();
    assertEquals("SeldaTix", text(unnamed, R.id.callerName));
    assertEquals("S", text(unnamed, R.id.icon_text));
  }

  @Test
  public void initialsSkipEmptyWords() {
    // Leading, trailing and repeated spaces yield no empty words, so the result is AL; an empty
    // name gives an empty string.
    assertEquals("AL", LockScreenActivity.getInitials("  ann   lee "));
    assertEquals("", LockScreenActivity.getInitials(""));
  }

  @Test
  public void ringsOnlyWithoutFallBackAndStopsWhenClosed() {
    // Registers the default ringtone URI with the media player shadow, 1000 ms long with no
    // preparation delay, so that a Ringtone built on it can play.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Both screens below see the same non-zero ring volume, so FALL_BACK is the only difference
    // between them.
    app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

    ActivityController<LockScreenActivity> silent = open(new Intent(app, LockScreenActivity.class).putExtra("FALL_BACK", true));
    // The field is read by reflection, and it must hold a Ringtone even when the screen is silent,
    // because isPlaying is called on it directly.
    assertFalse(ReflectionHelpers.<Ringtone>getField(silent.get(), "ringtone").isPlaying());

    ActivityController<LockScreenActivity> ringing = open(new Intent(app, LockScreenActivity.class).putExtra("FALL_BACK", false));
    Ringtone ringtone = ReflectionHelpers.getField(ringing.get(), "ringtone");
    assertTrue(ringtone.isPlaying());
    // The same Ringtone object must have stopped by the time destroy returns.
    ringing.pause().stop().destroy();
    assertFalse(ringtone.isPlaying());
  }

  @Test
  public void opensAndClosesWithoutRingtone() {
    // Opens with no extras and no ringtone media registered; closing must still complete without
    // throwing.
    ActivityController<LockScreenActivity> screen = open(new Intent(app, LockScreenActivity.class));
    screen.pause().stop().destroy();
    assertTrue(screen.get().isDestroyed());
  }

  @Test
  public void closesAfterTwentySecondsOrOnCloseBroadcast() {
    LockScreenActivity timed = openFromCall("41", "7", "Ann Lee");
    // After 19 seconds of looper time the screen is still open, and one more second closes it, so
    // the timeout falls between 19 and 20 seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
    assertFalse(timed.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(timed.isFinishing());

    LockScreenActivity closed = openFromCall("42", "8", "Bob Ray");
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.lockscreen-activity.action.close"));
    // The local broadcast is delivered through the main looper, so the looper must idle before
    // isFinishing is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(closed.isFinishing());
  }

  @Test
  public void acceptOpensTheCallLink() {
    LockScreenActivity screen = openFromCall("41", "7", "Ann Lee");
    screen.findViewById(R.id.accept_call_btn).performClick();

    assertTrue(screen.isFinishing());
    // Accept also removes notification 7, and because only one call was pushed, no alarm is left
    // scheduled.
    assertNull(shadowOf(notifications).getNotification(7));
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("seldatix://call/41", started.getDataString());

    LockScreenActivity linkless = open(new Intent(app, LockScreenActivity.class)).get();
    linkless.findViewById(R.id.accept_call_btn).performClick();
    assertEquals("seldatix://", shadowOf(linkless).getNextStartedActivity().getDataString());
  }

  @Test
  public void rejectSendsTheRejectOnlyWithACancelToken() throws Exception {
    try (RejectServer backend = new RejectServer()) {
      LockScreenActivity screen = openFromCall("41", "7", "Ann Lee");
      screen.findViewById(R.id.reject_call_btn).performClick();

      // The body pairs the consultation id with the push's cancel token, token-41 for id 41.
      assertEquals("POST application/json; utf-8 {\"consultation_id\":\"41\",\"cancel_token\":\"token-41\"}", backend.next(10));
      assertTrue(screen.isFinishing());
      assertNull(shadowOf(notifications).getNotification(7));
      assertNull(shadowOf(alarms).peekNextScheduledAlarm());

      // Only CONSULTATION_ID is given: Reject still closes the screen, but the one-second wait
      // below must return null, so no request was sent.
      LockScreenActivity tokenless = open(new Intent(app, LockScreenActivity.class).putExtra("CONSULTATION_ID", "42")).get();
      tokenless.findViewById(R.id.reject_call_btn).performClick();
      assertTrue(tokenless.isFinishing());
      assertNull(backend.next(1));
    }
  }
}
