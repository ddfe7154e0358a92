// Stand-in for React Native's ReadableMap: the type that call maps are handed on as.
package com.facebook.react.bridge;

public interface ReadableMap {
}
