/*
 * Stand-in for the staging server's HTTPS API, which can't be had here: GET /healthz and POST /api/join on 127.0.0.1,
 * with the certificate that the build makes in target/staging.p12. From the project root:
 *   java stubs/staging/StagingServer.java PORT ACCESS_CODE
 */
package staging;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public final class StagingServer {
  private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
  /** A flat JSON object whose values are strings, numbers, booleans or null. */
  private static final Pattern OBJECT = Pattern.compile("\\s*\\{\\s*(?:" + STRING + "\\s*:\\s*(?:" + STRING + "|[-+.\\w]+)\\s*(?:,\\s*(?=\")|(?=\\})))*\\}\\s*");
  private static final Pattern MEMBER = Pattern.compile(STRING + "\\s*:\\s*" + STRING);

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1]);
    System.out.println("Staging stand-in on https://127.0.0.1:" + args[0]);
  }

  public static HttpsServer start(int port, String accessCode) throws Exception {
    char[] password = "staging".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/staging.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/healthz", exchange -> reply(exchange, 200, "{\"status\":\"ok\"}"));
    server.createContext("/api/join", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (!OBJECT.matcher(body).matches()) {
        reply(exchange, 400, "The request body is not a JSON object");
        return;
      }
      Map<String, String> fields = new HashMap<>();
      for (Matcher member = MEMBER.matcher(body); member.find(); ) {
        fields.put(member.group(1), member.group(2).replaceAll("\\\\(.)", "$1"));
      }
      String room = fields.getOrDefault("room", ""), identity = fields.getOrDefault("identity", "");
      if (!accessCode.equals(fields.get("accessCode"))) {
        reply(exchange, 403, "Wrong access code");
      } else if (room.isEmpty() || identity.isEmpty()) {
        reply(exchange, 400, "Give a room and an identity");
      } else {
        String claims = room + "\n" + identity + "\n" + UUID.randomUUID();
        reply(exchange, 200, "{\"token\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "\"}");
      }
    });
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
