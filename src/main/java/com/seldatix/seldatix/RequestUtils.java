/*
 * Sends a call rejection to the backend as a JSON POST on a background thread. The caller returns
 * at once, no result is reported back, and any failure is only printed.
 */
package com.seldatix.seldatix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RequestUtils {
  private static final String TAG = "RequestUtils";
  public static void sendReject(String consultationId, String cancelToken) {
    // A separate thread is needed because Android forbids network calls on the main thread, where
    // receivers and click handlers run.
    Thread rejectRequestThread = new Thread(new Runnable() {
      public void run() {
        try {
          // The base URL comes from a system property when one is set, otherwise from the built-in
          // default, and /reject is appended.
          URL url = new URL(System.getProperty("seldatix.api", "https://api.backend.example/dev") + "/reject");
          HttpURLConnection con = (HttpURLConnection) url.openConnection();

          JSONObject payload = new JSONObject();
          payload.put("consultation_id", consultationId);
          payload.put("cancel_token", cancelToken);

          con.setRequestMethod("POST");
          con.setRequestProperty("Content-Type", "application/json; utf-8");
          con.setRequestProperty("Accept", "application/json");
          con.setDoOutput(true);
          String jsonString = payload.toString();

          try (OutputStream os = con.getOutputStream()) {
            byte[] input = jsonString.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
          }

          // Reading the input stream completes the exchange. An error status makes getInputStream
          // throw, which lands in the catch below. The body is collected but not used.
          try(BufferedReader br = new BufferedReader(
              new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
              response.append(responseLine.trim());
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    rejectRequestThread.start();
  }
}
