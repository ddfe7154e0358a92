package com.seldatix.seldatix;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

/**
 * React Native host activity. Accepted calls from the call screen and the notification action
 * deep-link into it.
 */
public class MainActivity extends ReactActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Saved state is discarded, so a recreated activity always starts fresh.
    super.onCreate(null);

    // This cleanup runs only on API 23+ when overlay permission is missing. With permission
    // granted, nothing below happens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      Intent intent = getIntent();
      int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
      // -1 means the activity was not launched from a call notification.
      if(notificationId != -1) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        AutoDismissNotification autoDismissNotification = new AutoDismissNotification();
        autoDismissNotification.cancelAlarm(this, notificationId);
      }

      Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
      if (ringtone != null) ringtone.stop();
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // Must match the component name the JavaScript side registers with AppRegistry.
    return "SeldaTix";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created and
   * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
   * (Paper).
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  /**
   * Fabric and concurrent root are switched together from the same build flag.
   */
  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected ReactRootView createRootView() {
      ReactRootView reactRootView = new ReactRootView(getContext());
      // If you opted-in for the New Architecture, we enable the Fabric Renderer.
      reactRootView.setIsFabric(BuildConfig.IS_NEW_ARCHITECTURE_ENABLED);
      return reactRootView;
    }

    @Override
    protected boolean isConcurrentRootEnabled() {
      // If you opted-in for the New Architecture, we enable Concurrent Root (i.e. React 18).
      return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
    }
  }
}
