package com.seldatix.seldatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts the app on an Android device simulated by Robolectric and does the host's part: hands the
 * Firebase data messages of -Dmessages (a JSON array) to the messaging service, prints what the
 * device then shows, and presses -Dpress (accept or reject) on the last call screen. Not a test;
 * run it as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  @Test
  public void run() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("app started: " + main.getClass().getSimpleName());
    JSONArray messages = new JSONArray(System.getProperty("messages", "[]"));
    LockScreenActivity screen = null;
    for (int i = 0; i < messages.length(); i++) {
      JSONObject data = messages.getJSONObject(i);
      List<String> keysAndValues = new ArrayList<>();
      for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
        String key = keys.next();
        keysAndValues.add(key);
        keysAndValues.add(data.getString(key));
      }
      System.out.println("push: " + data);
      Pushes.receive(keysAndValues.toArray(new String[0]));
      printNotifications();
      Notification call = shadowOf(notifications).getNotification(data.optInt("notification_id", -1));
      if (call != null && call.fullScreenIntent != null && data.optString("type").equals("call_android")) {
        // A locked device opens the full-screen intent at once.
        screen = Robolectric.buildActivity(LockScreenActivity.class, shadowOf(call.fullScreenIntent).getSavedIntent()).setup().get();
        System.out.println("call screen: " + ((TextView) screen.findViewById(R.id.callerName)).getText()
            + " (" + ((TextView) screen.findViewById(R.id.icon_text)).getText() + ")");
      }
    }
    String press = System.getProperty("press", "");
    if (screen != null && !press.isEmpty()) {
      System.out.println("press " + press);
      screen.findViewById(press.equals("accept") ? R.id.accept_call_btn : R.id.reject_call_btn).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(app).getNextStartedActivity();
      while (started != null) {
        System.out.println("opened: " + started.getComponent().getShortClassName() + " " + started.getDataString());
        started = shadowOf(app).getNextStartedActivity();
      }
      System.out.println("call screen closed: " + screen.isFinishing());
      printNotifications();
      Thread.sleep(2000); // lets a reject reach the backend before the device goes away
    }
  }

  private void printNotifications() {
    StatusBarNotification[] shown = notifications.getActiveNotifications();
    System.out.println("notifications: " + shown.length);
    for (StatusBarNotification status : shown) {
      Notification n = status.getNotification();
      StringBuilder actions = new StringBuilder();
      for (Notification.Action action : n.actions) actions.append(" [").append(action.title).append("]");
      System.out.println("  #" + status.getId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
    }
  }
}
