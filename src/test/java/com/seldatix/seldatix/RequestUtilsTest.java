/*
 * Checks that sendReject POSTs the consultation id and the cancel token as UTF-8 JSON to the
 * backend's reject path.
 */
package com.seldatix.seldatix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {
  @Test
  public void sendRejectPostsJsonToTheBackend() throws Exception {
    try (RejectServer backend = new RejectServer()) {
      RequestUtils.sendReject("41", "token-41");
      // Waits up to ten seconds for the request to arrive.
      assertEquals("POST application/json; utf-8 {\"consultation_id\":\"41\",\"cancel_token\":\"token-41\"}", backend.next(10));
    }
  }
}
