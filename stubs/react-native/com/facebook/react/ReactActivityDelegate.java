// Stand-in for React Native's ReactActivityDelegate: creates the root view for the main
// component and sets it as the activity's content; no JavaScript runs.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected Context getContext() {
    return mActivity;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected boolean isConcurrentRootEnabled() {
    return false;
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      ReactRootView rootView = createRootView();
      rootView.startReactApplication(mMainComponentName);
      mActivity.setContentView(rootView);
    }
  }
}
