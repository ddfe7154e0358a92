/*
 * Shows a full-screen incoming-call screen over the lock screen. onCreate registers a local
 * receiver for the close action and reads the caller name and call link from the launching intent.
 * It wires Accept to open the link in MainActivity and Reject to send a reject request, and both
 * first remove the notification and its auto-dismiss alarm. The screen finishes after 20 seconds,
 * on either button, or on the close broadcast. onDestroy then unregisters the receiver and stops
 * the ringtone if one was obtained.
 */
package com.seldatix.seldatix;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;

public class LockScreenActivity extends ReactActivity implements LockScreenActivityInterface {
  private static final String TAG = "LockScreen";
  /**
   * Kept as a field so onDestroy can stop it; it plays only when FALL_BACK is false.
   */
  private Ringtone ringtone;

  /**
   * Builds upper-case initials from space-separated words: "ana maria lee" gives "AML", and an
   * empty string gives an empty result. A null argument would throw, so the caller passes a
   * defaulted name.
   */
  static String getInitials(String string) {
    StringBuilder initials = new StringBuilder();
    if (string.length() > 0) {
      for (String s : string.split(" ")) {
        // consecutive or leading spaces yield empty parts
        if (!s.isEmpty()) {
          initials.append(Character.toUpperCase(s.charAt(0)));
        }
      }
    }
    return initials.toString();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate so the receiver does not outlive the activity.
    mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    if (ringtone != null) ringtone.stop();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The close action is a local, in-process broadcast that SeldatixFirebaseMessagingService
    // sends when the call ends or is cancelled.
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.lockscreen-activity.action.close");
    mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

    // These flags let the screen appear over the keyguard, wake the display and keep it on while
    // the call rings.
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.incomingcall_activity);
    Intent intent = getIntent();
    // Defaults to -1 when absent; both buttons need this id to remove the notification and its
    // alarm.
    Integer notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);

    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);

    // A missing extra counts as true, so the ringtone starts only when the launcher sets FALL_BACK
    // to false. The notification built by the messaging service sets it to true.
    if(!intent.getBooleanExtra("FALL_BACK", true)) {
      ringtone.setLooping(true);
      ringtone.play();
    }

    String name = intent.getStringExtra("TITLE");
    // The fallback name also feeds getInitials, which cannot take null.
    if (name == null) name = "SeldaTix";

    ((TextView) findViewById(R.id.callerName)).setText(name);
    ((TextView) findViewById(R.id.icon_text)).setText(LockScreenActivity.getInitials(name));

    //here we get the reference of the button and add a click listener to it
    ImageButton answerButton = findViewById(R.id.accept_call_btn);
    answerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Arguments.createMap().putBoolean("done", true);
        // Removing the notification and its alarm first keeps the auto-dismiss broadcast from
        // firing after the call was answered.
        removeNotification(notificationId);

        String uri = intent.getStringExtra("NOTIFICATION_URI");
        if(uri == null || uri.equalsIgnoreCase(""))
          uri = "seldatix://";

        Log.d(TAG, "Accept: " + uri);
        Uri openUri = Uri.parse(uri);
        Intent launch = new Intent(LockScreenActivity.this, MainActivity.class);
        launch.setAction(Intent.ACTION_VIEW);
        launch.setData(openUri);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Finishing before launching MainActivity takes this screen off the back stack, so Back
        // does not return to it.
        finish();
        startActivity(launch);
      }
    });

    ImageButton cancelButton = findViewById(R.id.reject_call_btn);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Arguments.createMap().putBoolean("done", true);
        removeNotification(notificationId);
        String consultationId = intent.getStringExtra("CONSULTATION_ID");
        String cancelToken = intent.getStringExtra("CANCEL_TOKEN");
        // Without a cancel token no request is made, but the screen still closes.
        if (cancelToken != null) {
          RequestUtils.sendReject(consultationId, cancelToken);
        }
        Log.d(TAG, "Reject");
        finish();
      }
    });

    // After 20000 ms the screen finishes even if no button was pressed.
    final int timeout = 20000;
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        finish();
      }
    }, timeout);
  }

  @Override
  public void onConnected() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  @Override
  public void onIncoming(ReadableMap map) {
  }

  @Override
  public void onConnectFailure() {
  }

  /**
   * The notification and the auto-dismiss alarm share the same id, so one id clears both.
   */
  private void removeNotification(Integer notificationId) {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(notificationId); //remove the notification from the status bar

    AutoDismissNotification autoDismissNotification = new AutoDismissNotification();
    autoDismissNotification.cancelAlarm(this, notificationId);
  }

  LocalBroadcastManager mLocalBroadcastManager;
  BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the close action is registered, so this check matches every intent delivered here.
      if (intent.getAction().equals("com.lockscreen-activity.action.close")) {
        finish();
      }
    }
  };
}
