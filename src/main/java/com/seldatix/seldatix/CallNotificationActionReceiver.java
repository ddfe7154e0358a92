/*
 * Handles taps on the Accept and Reject buttons of an incoming-call notification. Each tap first
 * cancels the pending auto-dismiss alarm for that notification id. It then either opens the call
 * deep link in MainActivity, or sends a reject request and stops the messaging service. Finally it
 * removes the notification.
 */
package com.seldatix.seldatix;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CallNotificationActionReceiver extends BroadcastReceiver {
    private final String TAG = "CallActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // Without the extra the id is -1, and that value is used as-is for both the alarm
            // request code and the notification cancel.
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);

            AutoDismissNotification autoDismissNotification = new AutoDismissNotification();
            autoDismissNotification.cancelAlarm(context, notificationId);

            String actionType = intent.getStringExtra("ACTION_TYPE");
            String consultationId = intent.getStringExtra("CONSULTATION_ID");
            String cancelToken = intent.getStringExtra("CANCEL_TOKEN");
            String uri = intent.getStringExtra("NOTIFICATION_URI");
            // An absent or empty link falls back to the app's root scheme, so Uri.parse always
            // gets a value.
            if(uri == null || uri.equalsIgnoreCase(""))
                uri = "seldatix://";

            if (actionType != null && !actionType.equalsIgnoreCase("")) {
                this.performClickAction(context, actionType, uri, consultationId, cancelToken);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    private void performClickAction(Context context, String actionType, String uri, String consultationId, String cancelToken){
        // Only RECEIVE_CALL opens the app; every other action type, including REJECT_CALL, takes
        // the reject branch.
        if (actionType.equalsIgnoreCase("RECEIVE_CALL")) {
            Intent i = new Intent(context, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP brings
            // an existing MainActivity forward instead of stacking another one on top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } else {
            // A reject request goes out only when a cancel token came with the notification; the
            // service is stopped either way.
            if (cancelToken != null) {
                RequestUtils.sendReject(consultationId, cancelToken);
            }

            Intent stopServiceIntent = new Intent(context, SeldatixFirebaseMessagingService.class);
            context.stopService(stopServiceIntent);
        }
    }
}
