package com.seldatix.seldatix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A backend on this machine that the app is pointed at; records each request to /dev/reject. */
final class RejectServer implements AutoCloseable {
  private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
  private final HttpServer server;

  RejectServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/dev/reject", exchange -> {
      String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
      requests.add(request);
    });
    server.start();
    System.setProperty("seldatix.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/dev");
  }

  /** The next request as "METHOD CONTENT-TYPE BODY", or null when none comes within the wait. */
  String next(long seconds) throws InterruptedException {
    return requests.poll(seconds, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    server.stop(0);
    System.clearProperty("seldatix.api");
  }
}
