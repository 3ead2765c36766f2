package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a PI Web API server, for trying and testing the integrator without a PI System. It
 * serves the AF templates, elements and PI points of a JSON data file (see nugreen.json), gives
 * them WebIds and absolute Links itself, and answers the routes that PIServerAccessManager calls.
 * Run: java -cp "target/lib/*" stubs/PiWebApiServer.java PORT USER PASSWORD DATA_FILE
 */
public class PiWebApiServer {

  private final Map<String, JsonElement> routes = new HashMap<>();
  private final Map<String, JsonArray> recorded = new HashMap<>();
  private final Map<String, JsonObject> templates = new HashMap<>();
  private final Map<String, String> pointIds = new HashMap<>();
  private final Map<String, JsonArray> found = new HashMap<>();
  private final String base;
  private final String authorization;
  private int lastId;

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    System.out.println("PI Web API stand-in on http://localhost:" + args[0] + "/piwebapi");
  }

  public static HttpServer start(int port, String user, String password, String dataFile)
      throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    PiWebApiServer pi = new PiWebApiServer("http://localhost:" + server.getAddress().getPort(),
        user, password, JsonParser.parseString(Files.readString(Path.of(dataFile)))
            .getAsJsonObject());
    server.createContext("/piwebapi", pi::handle);
    server.start();
    return server;
  }

  PiWebApiServer(String host, String user, String password, JsonObject data) {
    base = host + "/piwebapi";
    authorization = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    for (JsonElement template : data.getAsJsonArray("templates")) {
      String path = template.getAsJsonObject().get("path").getAsString();
      String name = path.substring(path.lastIndexOf('[') + 1, path.length() - 1);
      template.getAsJsonObject().addProperty("webId", "T" + ++lastId);
      template.getAsJsonObject().addProperty("name", name);
      templates.put(name, template.getAsJsonObject());
    }
    templates.forEach(this::addTemplate);
    for (JsonElement point : data.getAsJsonArray("points")) {
      addPoint(point.getAsJsonObject());
    }
    for (JsonElement element : data.getAsJsonArray("elements")) {
      addElement(element.getAsJsonObject());
    }
    found.forEach((name, items) -> routes.put(
        "/elements?searchFullHierarchy=true&templateName=" + name, items(items)));
  }

  private void addTemplate(String name, JsonObject template) {
    String id = template.get("webId").getAsString();
    String self = base + "/elementtemplates/" + id;
    JsonObject answer = object("WebId", id, "Name", name, "Path", template.get("path"));
    JsonObject links = object("Self", self, "AttributeTemplates", self + "/attributetemplates");
    if (template.has("base")) {
      links.addProperty("BaseTemplate", base + "/elementtemplates/"
          + templates.get(template.get("base").getAsString()).get("webId").getAsString());
    }
    answer.add("Links", links);
    JsonArray attributes = new JsonArray();
    for (JsonElement attribute : template.getAsJsonArray("attributes")) {
      attributes.add(attribute(attribute.getAsJsonObject()));
      attributes.get(attributes.size() - 1).getAsJsonObject()
          .add("DefaultValue", attribute.getAsJsonObject().get("default"));
    }
    routes.put("/elementtemplates/" + id, answer);
    routes.put("/elementtemplates?path=" + template.get("path").getAsString(), answer);
    routes.put("/elementtemplates/" + id + "/attributetemplates", items(attributes));
    found.put(name, new JsonArray());
  }

  private void addPoint(JsonObject point) {
    String id = "P" + ++lastId;
    JsonObject answer = object("WebId", id, "Name", point.get("name"), "EngineeringUnits",
        point.get("unit"));
    answer.add("Links", object("Self", base + "/points/" + id, "RecordedData",
        base + "/streams/" + id + "/recorded"));
    JsonArray values = new JsonArray();
    for (JsonElement value : point.getAsJsonArray("values")) {
      values.add(object("Timestamp", value.getAsJsonArray().get(0), "Value",
          value.getAsJsonArray().get(1)));
    }
    routes.put("/points/" + id, answer);
    recorded.put(id, values);
    pointIds.put(point.get("name").getAsString(), id);
  }

  /**
   * Serves the element, its attributes (those of its template and base templates, valued from the
   * element or else from the default) and its child elements; returns the element.
   */
  private JsonObject addElement(JsonObject element) {
    // WebIds here are a letter and a running counter, such as E12, unlike the real server's long
    // encoded WebIds.
    String id = "E" + ++lastId;
    String self = base + "/elements/" + id;
    String templateName = element.get("template").getAsString();
    JsonObject answer = object("WebId", id, "Name", element.get("name"), "TemplateName",
        templateName);
    answer.add("Links", object("Self", self, "Elements", self + "/elements", "Attributes",
        self + "/attributes"));
    JsonObject given = element.has("attributes") ? element.getAsJsonObject("attributes")
        : new JsonObject();
    JsonArray attributes = new JsonArray();
    for (JsonObject template = templates.get(templateName); template != null;
         template = template.has("base") ? templates.get(template.get("base").getAsString())
             : null) {
      found.get(template.get("name").getAsString()).add(answer);
      for (JsonElement definition : template.getAsJsonArray("attributes")) {
        String attributeId = "A" + ++lastId;
        JsonObject attribute = attribute(definition.getAsJsonObject());
        JsonElement value = given.has(attribute.get("Name").getAsString())
            ? given.get(attribute.get("Name").getAsString())
            : definition.getAsJsonObject().get("default");
        JsonObject links = object("Self", base + "/attributes/" + attributeId, "Value",
            base + "/streams/" + attributeId + "/value");
        // Plain attributes report their value with the time this stub built them. PI Point
        // attributes report the last recorded value from startup. Neither gives a live snapshot
        // that changes, as the real server does.
        JsonElement current = object("Timestamp", Instant.now().toString(), "Value", value);
        if (new JsonPrimitive("PI Point").equals(attribute.get("DataReferencePlugIn"))) {
          String pointId = pointIds.get(value.getAsString());
          links.addProperty("Point", base + "/points/" + pointId);
          current = recorded.get(pointId).get(recorded.get(pointId).size() - 1);
        }
        attribute.add("Links", links);
        attributes.add(attribute);
        routes.put("/streams/" + attributeId + "/value", current);
      }
    }
    JsonArray children = new JsonArray();
    if (element.has("elements")) {
      for (JsonElement child : element.getAsJsonArray("elements")) {
        children.add(addElement(child.getAsJsonObject()));
      }
    }
    routes.put("/elements/" + id, answer);
    routes.put("/elements/" + id + "/attributes", items(attributes));
    routes.put("/elements/" + id + "/elements", items(children));
    return answer;
  }

  private static JsonObject attribute(JsonObject definition) {
    return object("Name", definition.get("name"), "Description", definition.get("description"),
        "Type", definition.get("type"), "DataReferencePlugIn", definition.get("dataReference"));
  }

  private static JsonObject object(Object... namesAndValues) {
    JsonObject object = new JsonObject();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      Object value = namesAndValues[i + 1];
      if (value != null) {
        object.add((String) namesAndValues[i], value instanceof JsonElement
            ? (JsonElement) value : new JsonPrimitive(value.toString()));
      }
    }
    return object;
  }

  private static JsonObject items(JsonArray items) {
    JsonObject answer = new JsonObject();
    answer.add("Items", items);
    return answer;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/piwebapi".length());
    String query = exchange.getRequestURI().getQuery();
    // Routes match the exact path and query string, so parameters in another order or extra
    // parameters get 404 here, whereas the real server reads query parameters by name.
    JsonElement answer = routes.get(query == null ? path : path + "?" + query);
    if (path.endsWith("/recorded") && recorded.containsKey(path.split("/")[2])) {
      // the values recorded after startTime, all of them without one
      JsonArray values = new JsonArray();
      for (JsonElement value : recorded.get(path.split("/")[2])) {
        // Without a query this returns every recorded value, where the real server defaults
        // startTime to one day ago. Any query is read as startTime alone, and values exactly at
        // startTime are left out, whereas the real server's default boundary keeps them.
        if (query == null || Instant.parse(value.getAsJsonObject().get("Timestamp").getAsString())
            .isAfter(Instant.parse(query.substring("startTime=".length())))) {
          values.add(value);
        }
      }
      answer = items(values);
    }
    int status = answer == null ? 404 : 200;
    if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
      answer = object("Errors", "Unauthorized");
    }
    byte[] bytes = (answer == null ? "{\"Errors\":[\"Not found\"]}" : answer.toString())
        .getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
