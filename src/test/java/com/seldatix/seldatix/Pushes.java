/*
 * Builds Firebase data messages from key-value pairs and delivers them to a freshly set-up
 * messaging service; call() is a shortcut for a full call push.
 */
package com.seldatix.seldatix;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

/** Hands data messages to the messaging service as Firebase does. */
final class Pushes {
  static void receive(String... keysAndValues) {
    RemoteMessage.Builder message = new RemoteMessage.Builder("seldatix@fcm.googleapis.com");
    // The arguments alternate key and value; an odd count reads past the end and throws.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      message.addData(keysAndValues[i], keysAndValues[i + 1]);
    }
    Robolectric.setupService(SeldatixFirebaseMessagingService.class).onMessageReceived(message.build());
  }

  static void call(String id, String notificationId, String name) {
    receive("type", "call_android", "id", id, "notification_id", notificationId, "name", name,
        "title", "Video call", "body", name + " is calling", "cancel_token", "token-" + id);
  }
}
