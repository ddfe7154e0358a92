// Stand-in for React Native's ReactActivity: React Native's native runtime does not load on the
// JVM, so this plain Activity only has its delegate show the root view for the main component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }
}
