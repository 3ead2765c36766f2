package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IoT server, for trying and testing the integrator without one. It keeps in
 * memory whatever JSON is POSTed under a path, keyed by the body's id, else urn, else name, else a
 * new id (409 when the key exists), and the rows of a posted CSV as items; GET of a path lists
 * them, GET and DELETE of path/key answer one.
 * Run: java -cp "target/lib/*" stubs/IotServer.java PORT USER PASSWORD
 */
public class IotServer {

  private final Map<String, Map<String, JsonObject>> collections = new LinkedHashMap<>();
  private final String authorization;
  private int lastId;
  public HttpServer server;

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("IoT server stand-in on http://localhost:" + args[0] + "/iot/api/v2");
  }

  public static IotServer start(int port, String user, String password) throws IOException {
    IotServer iot = new IotServer(user, password);
    iot.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    iot.server.createContext("/", iot::handle);
    iot.server.start();
    return iot;
  }

  IotServer(String user, String password) {
    authorization = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The items stored under a path, such as "/iot/api/v2/devices".
   */
  public synchronized JsonArray list(String path) {
    JsonArray items = new JsonArray();
    collections.getOrDefault(path, Map.of()).values().forEach(items::add);
    return items;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, JsonObject> parent = collections.get(path.substring(0, path.lastIndexOf('/')));
    String key = path.substring(path.lastIndexOf('/') + 1);
    if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      respond(exchange, 401, "{\"message\":\"Unauthorized\"}");
    } else if (method.equals("POST")) {
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      List<JsonObject> items = new ArrayList<>();
      if (type != null && type.startsWith("text/csv")) {
        List<List<String>> rows = parseCSV(body);
        for (List<String> row : rows.subList(1, rows.size())) {
          JsonObject item = new JsonObject();
          for (int i = 0; i < row.size(); i++) {
            item.addProperty(rows.get(0).get(i), row.get(i));
          }
          items.add(item);
        }
      } else {
        items.add(JsonParser.parseString(body).getAsJsonObject());
      }
      int status = 201;
      for (JsonObject item : items) {
        status = add(path, item) ? status : 409;
      }
      respond(exchange, status, items.size() == 1 ? items.get(0).toString() : "{}");
    } else if (method.equals("GET") && collections.containsKey(path)) {
      JsonObject answer = new JsonObject();
      answer.add("items", list(path));
      respond(exchange, 200, answer.toString());
    } else if (parent == null || !parent.containsKey(key)) {
      respond(exchange, 404, "{\"message\":\"Not found: " + path + "\"}");
    } else if (method.equals("GET")) {
      respond(exchange, 200, parent.get(key).toString());
    } else if (method.equals("DELETE")) {
      parent.remove(key);
      respond(exchange, 204, null);
    } else {
      respond(exchange, 405, "{}");
    }
  }

  private boolean add(String path, JsonObject item) {
    String key = null;
    for (String name : new String[] {"id", "urn", "name"}) {
      if (key == null && item.has(name) && !item.get(name).getAsString().isEmpty()) {
        key = item.get(name).getAsString();
      }
    }
    key = key == null ? String.valueOf(++lastId) : key;
    Map<String, JsonObject> collection = collections.computeIfAbsent(path,
        p -> new LinkedHashMap<>());
    if (collection.containsKey(key)) {
      return false;
    }
    item.addProperty("id", key);
    collection.put(key, item);
    return true;
  }

  private static List<List<String>> parseCSV(String text) {
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
        cell.append(c);
        i++;
      } else if (c == '"') {
        quoted = !quoted;
      } else if (!quoted && (c == ',' || c == '\n')) {
        row.add(cell.toString());
        cell.setLength(0);
        if (c == '\n') {
          rows.add(row);
          row = new ArrayList<>();
        }
      } else if (c != '\r') {
        cell.append(c);
      }
    }
    if (cell.length() > 0 || !row.isEmpty()) {
      row.add(cell.toString());
      rows.add(row);
    }
    return rows;
  }

  private static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
