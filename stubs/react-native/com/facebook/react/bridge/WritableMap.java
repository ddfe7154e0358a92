// Stand-in for React Native's WritableMap, backed by a plain HashMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> implements ReadableMap {
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }
}
