// Stand-in for React Native's ReactRootView: an empty view that records which component it
// was started for and whether Fabric renders it.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;
  private boolean mIsFabric;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(String moduleName) {
    mJSModuleName = moduleName;
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }

  public void setIsFabric(boolean isFabric) {
    mIsFabric = isFabric;
  }

  public boolean isFabric() {
    return mIsFabric;
  }
}
