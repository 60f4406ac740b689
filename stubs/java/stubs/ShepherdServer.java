// A small working replacement for Shepherd's server, which can't be had: it keeps the records the
// app shares, checking each one's chain, answers the checkpoint, and serves a plain advert stand-in.
// It listens on 127.0.0.1; the app reaches it as its HTTP proxy.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShepherdServer {
  /** What a device that has shared nothing gets as its checkpoint. */
  public static final String NO_RECORDS = "2000-01-01 00:00:00";

  /** A shared record: its time, data, chain hash, car and the sender's nickname. */
  public record Record(String kogda, String chto, String chain, String car, String nick) {}

  private final HttpServer server;
  private final Map<String, List<Record>> records = new HashMap<>();
  /** What a DONATE request gets; the advert frame made of stubs/resources/advert*.png by default. */
  public volatile byte[] advertFrame;

  public ShepherdServer() throws IOException {
    advertFrame = advertFrame("http://ads.example/first.htm", resource("/advert1.png"),
        "http://ads.example/second.htm", resource("/advert2.png"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The records held for a device's hash, oldest first. */
  public synchronized List<Record> records(String hash) {
    return new ArrayList<>(records.getOrDefault(hash, List.of()));
  }

  /** The lengths of link 1, image 1, link 2 and image 2 in 4, 6, 4 and 6 digits, then those bytes. */
  public static byte[] advertFrame(String link1, byte[] image1, String link2, byte[] image2) {
    byte[] url1 = link1.getBytes(StandardCharsets.UTF_8);
    byte[] url2 = link2.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    frame.writeBytes(String.format("%04d%06d%04d%06d", url1.length, image1.length, url2.length,
        image2.length).getBytes(StandardCharsets.US_ASCII));
    frame.writeBytes(url1);
    frame.writeBytes(image1);
    frame.writeBytes(url2);
    frame.writeBytes(image2);
    return frame.toByteArray();
  }

  private static byte[] resource(String name) throws IOException {
    try (InputStream in = ShepherdServer.class.getResourceAsStream(name)) {
      return in.readAllBytes();
    }
  }

  static String md5(String s) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String hash = exchange.getRequestHeaders().getFirst("Hash");
    byte[] answer;
    if ("POST".equals(exchange.getRequestMethod())) {
      answer = (share(hash, exchange) + "\n").getBytes(StandardCharsets.UTF_8);
    } else if (exchange.getRequestHeaders().containsKey("DONATE")) {
      answer = advertFrame;
      System.out.println("Server: advert frame of " + answer.length + " bytes sent to " + hash);
    } else {
      answer = (checkpoint(hash) + "\n").getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private synchronized String checkpoint(String hash) {
    List<Record> held = records.getOrDefault(hash, List.of());
    String time = held.isEmpty() ? NO_RECORDS : held.get(held.size() - 1).kogda();
    System.out.println("Server: checkpoint for " + hash + ": " + time);
    return time;
  }

  /**
   * Keeps a record whose chain follows the last one held for the device (the first one's follows
   * md5(hash + "wtf?")) and answers "+"; refuses any other.
   */
  private synchronized String share(String hash, HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String field : body.split("&")) {
      int eq = field.indexOf('=');
      if (eq > 0) form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
    }
    String nick = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("NICK2")), StandardCharsets.UTF_8);
    Record record = new Record(form.get("kogda"), form.get("chto"), form.get("chain"), form.get("car"), nick);
    List<Record> held = records.computeIfAbsent(hash, h -> new ArrayList<>());
    String previous = held.isEmpty() ? md5(hash + "wtf?") : held.get(held.size() - 1).chain();
    boolean follows = md5(md5(previous + record.kogda() + record.chto()) + "wtf?").equals(record.chain());
    System.out.println("Server: record " + record.kogda() + " car '" + record.car() + "' from '" + nick
        + "' (" + hash + "): " + (follows ? "accepted" : "refused, its chain does not follow"));
    if (!follows) return "chain broken";
    held.add(record);
    return "+";
  }
}
