/*
 * Serves both stream paths from one handler on loopback, keying open response bodies by path plus
 * query in a shared concurrent map; a POST writes its body to each under a lock per stream and
 * drops any whose write fails.
 */
package com.daldavik.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the shop server's two order event streams, which can't be had here.
 *
 * GET /api/store-order-live?token=T and GET /api/store-order-delivered?token=T answer
 * text/event-stream and stay open. A POST to the same path and token relays its body, one JSON
 * event, to each of those open streams as a "data:" line, and answers how many streams it reached.
 * It sends no events of its own. Run alone: java stubs/com/daldavik/stub/OrderStreamStub.java [port]
 */
public final class OrderStreamStub {
  private final HttpServer server;
  private final Map<String, Set<OutputStream>> streams = new ConcurrentHashMap<>();

  public OrderStreamStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/store-order-live", this::handle);
    server.createContext("/api/store-order-delivered", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** Closes the server and every open stream. */
  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String key = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
    Set<OutputStream> open = streams.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet());
    if (!"POST".equals(exchange.getRequestMethod())) {
      exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().flush();
      open.add(exchange.getResponseBody());
      return;
    }
    byte[] frame = ("data: " + new String(exchange.getRequestBody().readAllBytes(), UTF_8).trim() + "\n\n")
        .getBytes(UTF_8);
    int reached = 0;
    for (OutputStream stream : open) {
      try {
        synchronized (stream) {
          stream.write(frame);
          stream.flush();
        }
        reached++;
      } catch (IOException gone) {
        open.remove(stream);
      }
    }
    byte[] answer = String.valueOf(reached).getBytes(UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    OrderStreamStub stub = new OrderStreamStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Order event streams on http://127.0.0.1:" + stub.port() + "/api/store-order-live?token=...");
  }
}
