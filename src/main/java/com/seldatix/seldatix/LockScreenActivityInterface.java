/*
 * Callbacks for incoming call data, a successful connection and a failed connection.
 */
package com.seldatix.seldatix;

import com.facebook.react.bridge.ReadableMap;

public interface LockScreenActivityInterface {
    void onIncoming(ReadableMap call);
    void onConnected();
    void onConnectFailure();
}
