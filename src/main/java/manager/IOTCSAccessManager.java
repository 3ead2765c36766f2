package manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import models.iot.Asset;
import models.iot.AssetType;
import models.iot.DeviceModel;
import models.iot.pm.BaseModel;

import org.apache.log4j.Logger;

import utils.RestClient;

/**
 * Creates and deletes device models, devices and app models on the IoT server, and imports the
 * Production Monitoring models that it takes as CSV.
 */
public class IOTCSAccessManager {

  static final Logger logger = Logger.getLogger(IOTCSAccessManager.class);

  /**
   * Business-object name -> its collection in the app's URL.
   */
  public static final Map<String, String> urlMap = Map.of("Asset", "assets",
      "AssetType", "assetTypes", "Factory", "factories", "Machine", "machines",
      "MachineType", "machineTypes", "Product", "products", "ProductionLine", "productionLines",
      "RoutingTask", "routings", "MaintenanceSchedule", "maintenanceSchedules",
      "ProductionPlan", "productionPlans");

  private static final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class,
      (JsonSerializer<Date>) (date, type, context) ->
          new JsonPrimitive(BaseModel.dateFormat().format(date))).create();

  private final RestClient client;

  public IOTCSAccessManager(String url, String user, String pwd) {
    client = new RestClient(url + "/iot/api/v2", user, pwd);
  }

  public void createDeviceModel(DeviceModel model, String iotApp) {
    create("/deviceModels", model);
    logger.info("Device model " + model.getUrn() + " created for app " + iotApp);
  }

  public int deleteDeviceModel(String urn) {
    return client.delete(client.url("/deviceModels/" + RestClient.encode(urn)));
  }

  /**
   * Registers a device and returns its id.
   */
  public String createDevice(Object device) {
    return create("/devices", device);
  }

  public int deleteDevice(String id) {
    return client.delete(client.url("/devices/" + RestClient.encode(id)));
  }

  /**
   * Sends a message that a device's data has changed.
   */
  public void sendMessage(Object message) {
    create("/messages", message);
  }

  public String createAssetType(AssetType assetType) {
    return create(appPath("am", urlMap.get("AssetType")), assetType);
  }

  public String createAsset(Asset asset) {
    return create(appPath("am", urlMap.get("Asset")), asset);
  }

  public String createBaseModel(BaseModel model, String iotBO) {
    return create(appPath("pm", urlMap.get(iotBO)), model);
  }

  public int deleteAppModel(String id, String collection, String app) {
    return client.delete(client.url(appPath(app, collection) + "/" + RestClient.encode(id)));
  }

  public File givenCSVForNewRouting(BaseModel model) throws IOException {
    return writeCSV(model, "name", "machines", "attributes");
  }

  public File givenCSVForNewProductionLine(BaseModel model) throws IOException {
    return writeCSV(model, "name", "machines");
  }

  public File givenCSVForNewProductionPlan(BaseModel model) throws IOException {
    return writeCSV(model, "name", "product", "quantity", "startTime");
  }

  public File givenCSVForNewMaintenanceSchedule(BaseModel model) throws IOException {
    return writeCSV(model, "name", "machine", "windows");
  }

  /**
   * Posts a CSV file of models to a pm collection and returns the HTTP status.
   */
  public int whenImportingCSV(File csvFile, String collection) throws IOException {
    return client.send("POST", client.url(appPath("pm", collection)), "text/csv",
        Files.readString(csvFile.toPath())).status;
  }

  private static String appPath(String app, String collection) {
    return "/apps/" + app + "/" + collection;
  }

  /**
   * POSTs the object as JSON and returns the id that the server gave it.
   */
  private String create(String path, Object object) {
    String body = client.post(client.url(path), "application/json", gson.toJson(object));
    return JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
  }

  /**
   * A temporary CSV file: a header of the columns and one row of the model's values, a list's
   * items separated by ";" and a free-form attribute written as name=value.
   */
  private File writeCSV(BaseModel model, String... columns) throws IOException {
    JsonObject json = gson.toJsonTree(model).getAsJsonObject();
    List<String> cells = new ArrayList<>();
    for (String column : columns) {
      List<String> items = new ArrayList<>();
      JsonElement value = json.get(column);
      for (JsonElement item : value == null ? List.<JsonElement>of()
          : value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value)) {
        items.add(item.isJsonObject() ? item.getAsJsonObject().get("name").getAsString() + "="
            + item.getAsJsonObject().get("value").getAsString() : item.getAsString());
      }
      cells.add("\"" + String.join(";", items).replace("\"", "\"\"") + "\"");
    }
    File file = File.createTempFile(model.getClass().getSimpleName(), ".csv");
    Files.writeString(file.toPath(), String.join(",", columns) + "\n" + String.join(",", cells)
        + "\n");
    return file;
  }
}
