/*
 * Checks that MainActivity shows the React root view for SeldaTix. When opened for a call
 * notification, it clears that notification and its alarm only if the app lacks the overlay
 * permission.
 */
package com.seldatix.seldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

  private MainActivity launchFromNotification(int notificationId) {
    // The NOTIFICATION_ID extra names the call notification the activity was opened for.
    Intent intent = new Intent(app, MainActivity.class).putExtra("NOTIFICATION_ID", notificationId);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void showsReactRootViewAndClearsCallWithoutOverlayPermission() {
    Pushes.call("41", "7", "Ann Lee");
    MainActivity activity = launchFromNotification(7);

    // The root view is the first child of the content frame, where the delegate's setContentView
    // put it.
    ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("SeldaTix", root.getJSModuleName());
    // The Fabric flag must follow the build's new-architecture setting.
    assertEquals(BuildConfig.IS_NEW_ARCHITECTURE_ENABLED, root.isFabric());
    assertNull(shadowOf(notifications).getNotification(7));
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
  }

  @Test
  public void leavesCallWithOverlayPermission() {
    Pushes.call("41", "7", "Ann Lee");
    // Once the overlay permission is granted, notification 7 and its alarm are both expected to
    // remain.
    ShadowSettings.setCanDrawOverlays(true);
    launchFromNotification(7);
    assertNotNull(shadowOf(notifications).getNotification(7));
    assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
  }
}
