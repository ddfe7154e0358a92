/*
 * Turns data-only push messages into incoming-call notifications and removes them when the call
 * ends. onMessageReceived first drops messages whose deadline has passed. For type call_android it
 * posts a call notification. For call_end_android and cancel_call it cancels the alarm and the
 * notification, then broadcasts the close action to LockScreenActivity. sendNotification builds
 * the notification with a full-screen intent to LockScreenActivity, Accept and Reject actions
 * handled by CallNotificationActionReceiver, and a 15-second auto-dismiss alarm, all keyed by the
 * message's notification_id.
 */
package com.seldatix.seldatix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;

public class SeldatixFirebaseMessagingService extends FirebaseMessagingService {
  private final String TAG = "FirebaseMessaging";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Any failure, such as a non-numeric notification_id, is caught at the end and the message is
    // dropped.
    try {
      // Ignore messages whose deadline has already passed
      String deadlineStr = remoteMessage.getData().get("deadline");
      // Instant needs API 26, so on older devices no deadline is checked and every message goes
      // on.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if(deadlineStr != null) {
          Date currentDate = new Date();
          try {
            // The deadline must be an ISO-8601 instant ending in Z. A value that does not parse is
            // printed, and the message is handled as if it had no deadline.
            Date deadline = Date.from(Instant.parse(deadlineStr));
            if(currentDate.after(deadline)) return;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // A call needs a consultation id and a notification_id. A missing notification_id makes
      // requireNonNull throw, and the outer catch drops the message.
      if (Objects.equals(remoteMessage.getData().get("type"), "call_android") && remoteMessage.getData().get("id") != null) {
        String notificationId = remoteMessage.getData().get("notification_id");
        Objects.requireNonNull(notificationId);
        int id = Integer.parseInt(notificationId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Send another notification
        AutoDismissNotification autoDismissNotification = new AutoDismissNotification();
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        // If a notification with this id is still showing, the alarm from the earlier post is
        // cancelled before sendNotification sets a fresh one.
        for(StatusBarNotification notification : notifications) {
          if(notification.getId() == id) {
            autoDismissNotification.cancelAlarm(this, id);
          }
        }
        this.sendNotification(remoteMessage);
      }

      // Unlike the call branch, a missing notification_id is tested here, so such end messages are
      // skipped rather than thrown.
      if ((Objects.equals(remoteMessage.getData().get("type"), "call_end_android") || Objects.equals(remoteMessage.getData().get("type"), "cancel_call"))
        && remoteMessage.getData().get("id") != null && remoteMessage.getData().get("notification_id") != null) {
        String notificationId = remoteMessage.getData().get("notification_id");
        Objects.requireNonNull(notificationId);
        int id = Integer.parseInt(notificationId);
        String deepLink = "seldatix://chat/" + remoteMessage.getData().get("id");
        String title = remoteMessage.getData().get("title");
        if(title == null) title = "SeldaTix";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        AutoDismissNotification autoDismissNotification = new AutoDismissNotification();
        // The alarm is cancelled even when the notification is no longer showing.
        autoDismissNotification.cancelAlarm(this, id);

        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        for(StatusBarNotification notification : notifications) {
          // The notification is removed and the lock screen told to close only while the call
          // notification is still active. The title, link and deadline ride along, but
          // LockScreenActivity checks only the action.
          if(notification.getId() == id) {
            notificationManager.cancel(id);
            Intent intent = new Intent("com.lockscreen-activity.action.close");
            intent.putExtra("title", title);
            intent.putExtra("deepLink", deepLink);
            intent.putExtra("deadline", deadlineStr);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Colors the action label on API 25 and above; on older versions the label stays uncolored.
   */
  private Spannable getActionText(String text, int color) {
    Spannable spanText = new SpannableString(text);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      spanText.setSpan(new ForegroundColorSpan(getColor(color)), 0, spanText.length(), 0);
    }
    return spanText;
  }

  private PendingIntent getActionIntent(String actionType, int notificationId, String uri, String consultationId, String cancelToken) {
    Intent intent = new Intent(this, CallNotificationActionReceiver.class);
    // The action and the notification id as request code keep each action's PendingIntent apart.
    intent.setAction(actionType);
    intent.putExtra("NOTIFICATION_ID", notificationId);
    intent.putExtra("ACTION_TYPE", actionType);
    intent.putExtra("NOTIFICATION_URI", uri);
    intent.putExtra("CONSULTATION_ID", consultationId);
    intent.putExtra("CANCEL_TOKEN", cancelToken);
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent for the same action and
    // id, so a reposted call carries its new token and links.
    return PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void sendNotification(RemoteMessage message) {
    // The uptime fallback applies only when no notification_id was sent. The cast keeps the low 32
    // bits. onMessageReceived always passes an id.
    int uniqueInt = (int) SystemClock.uptimeMillis();
    if(message.getData().get("notification_id") != null) {
      String notificationId = message.getData().get("notification_id");
      Objects.requireNonNull(notificationId);
      uniqueInt = Integer.parseInt(notificationId);
    }

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

    String title = message.getData().get("title");
    String subTitle = message.getData().get("body");
    String deadline = message.getData().get("deadline");
    String callerName = message.getData().get("name");
    String consultationId = message.getData().get("id");
    String openCall = "seldatix://call/" + consultationId;
    String openChat = "seldatix://chat/" + consultationId;
    String cancelToken = message.getData().get("cancel_token");

    Intent fullScreenIntent = new Intent(getApplicationContext(), LockScreenActivity.class);
    fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // True here tells LockScreenActivity not to play its own ringtone, since the notification
    // carries its own sound.
    fullScreenIntent.putExtra("FALL_BACK", true);
    fullScreenIntent.putExtra("TITLE", callerName);
    fullScreenIntent.putExtra("NOTIFICATION_ID", uniqueInt);
    fullScreenIntent.putExtra("NOTIFICATION_URI", openCall);
    fullScreenIntent.putExtra("CONSULTATION_ID", consultationId);
    fullScreenIntent.putExtra("CANCEL_TOKEN", cancelToken);

    // Declaring mutability such as FLAG_IMMUTABLE is mandatory on API 31+.
    // The notification id as request code and FLAG_UPDATE_CURRENT give each call screen its own extras.
    PendingIntent callPendingIntent = PendingIntent.getActivity(this, uniqueInt, fullScreenIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The channel id must match the channel created below on API 26+. The priority, sound and
    // vibration set here apply on older versions, which have no channels.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "seldatix_call")
      .setContentTitle(title)
      .setContentText(subTitle)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setAutoCancel(true)
      .setSound(defaultSoundUri)
      .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
      .setFullScreenIntent(callPendingIntent, true)
      .addAction(R.drawable.accept_call, getActionText("Accept", R.color.accept_green), getActionIntent("RECEIVE_CALL", uniqueInt, openCall, consultationId, cancelToken))
      .addAction(R.drawable.reject_call, getActionText("Reject", R.color.reject_red), getActionIntent("REJECT_CALL", uniqueInt, openCall, consultationId, cancelToken))
      .setSmallIcon(R.drawable.ic_stat_name);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists is allowed, but later calls do not change its sound
      // or importance.
      NotificationChannel notificationChannel = new NotificationChannel("seldatix_call", "Video & Voice Call", NotificationManager.IMPORTANCE_HIGH);

      AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
      notificationChannel.setSound(defaultSoundUri, audioAttributes);
      notificationChannel.setDescription("Video & Voice Call");
      notificationChannel.enableLights(true);
      notificationChannel.enableVibration(true);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    AutoDismissNotification autoDismissNotification = new AutoDismissNotification();
    // The alarm is set just before notify, with a 15000 ms delay. The notification therefore
    // disappears about 15 seconds after posting unless an action or an end message cancels the
    // alarm first.
    autoDismissNotification.setAlarm(this, uniqueInt, openChat, title, 15000L, deadline);
    notificationManager.notify(uniqueInt, builder.build());
  }
}
