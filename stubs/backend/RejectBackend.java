// Stand-in for the app's backend, which can't be had here: an HTTP server on this machine that
// takes the call screen's and the notification's rejects. Run: java stubs/backend/RejectBackend.java PORT
// and start the app with -Dseldatix.api=http://127.0.0.1:PORT/dev.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RejectBackend {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/dev/reject", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      boolean taken = exchange.getRequestMethod().equals("POST") && body.contains("\"cancel_token\"");
      if (taken) System.out.println("reject " + body);
      byte[] answer = (taken ? "{\"status\":\"rejected\"}" : "{\"error\":\"expected a POST with a cancel_token\"}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(taken ? 200 : 400, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    System.out.println("backend stand-in on http://127.0.0.1:" + port + "/dev");
  }
}
