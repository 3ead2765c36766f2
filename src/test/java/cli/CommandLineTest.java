package cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.IotServer;
import stubs.PiWebApiServer;

/**
 * Runs the launcher as a user would, in a new working directory, against both stand-ins.
 */
public class CommandLineTest {

  private static final String TEMPLATES = "\\\\PISRV1\\NuGreen\\ElementTemplates";
  private static final String HOME = new File(".").getAbsolutePath();

  private HttpServer pi;
  private IotServer iot;
  private File dir;

  @Before
  public void start() throws Exception {
    pi = PiWebApiServer.start(0, "piuser", "pipw", "stubs/nugreen.json");
    iot = IotServer.start(0, "iotuser", "iotpw");
    dir = Files.createTempDirectory("bos").toFile();
    storeConfig("cfg", "pipw");
  }

  @After
  public void stop() {
    pi.stop(0);
    iot.server.stop(0);
  }

  @Test
  public void badArgumentsPrintHelpAndExitOne() throws Exception {
    assertTrue(cli(1).contains("Usage:"));
    assertTrue(cli(1, "init", "s1", "cfg", "-aft", TEMPLATES + "[Heater]").contains("Usage:"));
    assertTrue(cli(1, "init", "s1", "cfg", "-aft", "x", "-iotapp", "xx").contains("Usage:"));
    assertTrue(cli(1, "init", "s1", "cfg", "-aft", "x", "-mapping", "y").contains("Usage:"));
  }

  @Test
  public void amSetupCreatesDeviceModelAndAssetTypeFromTemplateAndBase() throws Exception {
    initAm();
    String output = cli(0, "setup", "s1");
    assertTrue(output, output.contains("AF template name: Heater"));
    // Power comes from the base template Equipment
    assertEquals(Set.of("Power:NUMBER", "Temperature:NUMBER"),
        names(items("/deviceModels").get(0).get("attributes")));
    Set<String> assetType = names(items("/apps/am/assetTypes").get(0).get("attributes"));
    assertTrue(assetType.toString(), assetType.containsAll(Set.of("Power:DEVICE",
        "Max_Cycles:INTEGER", "Last_Service:DATE", "Zones:LIST", "Manufacturer:STRING")));
  }

  @Test
  public void setupEndsWithErrorForUnknownTemplateOrWrongPassword() throws Exception {
    cli(0, "init", "s1", "cfg", "-aft", TEMPLATES + "[Nope]", "-iotapp", "am");
    assertTrue(cli(1, "setup", "s1").contains("No AF template found"));
    storeConfig("bad", "wrong");
    cli(0, "init", "s2", "bad", "-aft", TEMPLATES + "[Heater]", "-iotapp", "am");
    assertTrue(cli(1, "setup", "s2").contains("401"));
    assertEquals(0, items("/deviceModels").size());
  }

  @Test
  public void amSyncCreatesDevicesAssetsAndMessagesOnce() throws Exception {
    initAm();
    setupAndSync("s1");
    // the gateway and a device for each PI point of H-101 and H-102; GH-201 is a Gas Heater
    assertEquals(5, items("/devices").size());
    List<JsonObject> assets = items("/apps/am/assets");
    assertEquals("H_101", assets.get(0).get("name").getAsString());
    assertEquals(2, assets.size());
    String deviceId = assets.get(1).getAsJsonArray("attributes").get(0).getAsJsonObject()
        .get("value").getAsString();
    assertEquals(2, iot.list("/iot/api/v2/messages").asList().stream().filter(m ->
        m.getAsJsonObject().get("source").getAsString().equals(deviceId)).count());
    assertEquals(8, items("/messages").size());

    cli(0, "sync", "s1");
    assertEquals(5, items("/devices").size());
    assertEquals(2, items("/apps/am/assets").size());
    assertEquals(8, items("/messages").size());
  }

  @Test
  public void amCleanLeavesNothingBehind() throws Exception {
    initAm();
    setupAndSync("s1");
    cli(0, "clean", "s1");
    for (String path : new String[] {"/devices", "/deviceModels", "/apps/am/assets",
        "/apps/am/assetTypes"}) {
      assertEquals(path, 0, items(path).size());
    }
  }

  @Test
  public void pmSetupCreatesDeviceModelAndMachineTypeOfFreeFormAttributes() throws Exception {
    initPm();
    cli(0, "setup", "p1");
    assertEquals(1, items("/deviceModels").size());
    assertEquals(Set.of("Capacity:NUMBER", "Installed:DATE", "Speed:DEVICE", "Temperature:DEVICE"),
        names(items("/apps/pm/machineTypes").get(0).get("attributes")));
  }

  @Test
  public void pmSyncSetsMappedFieldsAndKeepsFreeFormAttributes() throws Exception {
    initPm();
    setupAndSync("p1");
    JsonObject factory = items("/apps/pm/factories").get(0);
    assertEquals("Houston, TX", factory.get("location").getAsString());
    assertEquals("Jane Doe", factory.getAsJsonObject("factoryManager").get("name").getAsString());
    assertEquals(1, factory.getAsJsonArray("floorPlans").size());
    JsonObject product = items("/apps/pm/products").get(0);
    assertEquals("pcs", product.get("unit").getAsString());
    assertEquals(Set.of("Color:STRING", "Weight:NUMBER"), names(product.get("attributes")));
    List<JsonObject> machines = items("/apps/pm/machines");
    assertEquals(2, machines.size());
    for (JsonObject machine : machines) {
      assertTrue(machine.has("description"));
      assertEquals(4, machine.getAsJsonArray("attributes").size());
    }
    assertEquals("Mixer 1;Mixer 2",
        items("/apps/pm/productionLines").get(0).get("machines").getAsString());
    assertEquals("Mixer 1", items("/apps/pm/routings").get(0).get("machines").getAsString());
    assertTrue(items("/apps/pm/maintenanceSchedules").get(0).get("windows").getAsString()
        .contains(";"));
    JsonObject plan = items("/apps/pm/productionPlans").get(0);
    assertEquals("1200", plan.get("quantity").getAsString());
    assertEquals("2026-12-01T06:00:00Z", plan.get("startTime").getAsString());
  }

  @Test
  public void pmCleanDeletesMachinesFirstThenModelsDevicesAndGateway() throws Exception {
    initPm();
    setupAndSync("p1");
    String output = cli(0, "clean", "p1");
    assertTrue(output, output.lastIndexOf("Delete machines ") < output.indexOf("Delete factories")
        && output.indexOf("Delete products") < output.indexOf("Delete device status"));
    for (String path : new String[] {"/devices", "/deviceModels", "/apps/pm/machines",
        "/apps/pm/machineTypes", "/apps/pm/factories", "/apps/pm/products"}) {
      assertEquals(path, 0, items(path).size());
    }
  }

  private void initAm() throws Exception {
    assertTrue(cli(0, "init", "s1", "cfg", "-aft", TEMPLATES + "[Heater]", "-iotapp", "am")
        .contains("Initialization complete."));
  }

  private void initPm() throws Exception {
    cli(0, "init", "p1", "cfg", "-mapping", HOME + "/mapping.json", "-iotapp", "pm");
  }

  private void setupAndSync(String syncName) throws Exception {
    cli(0, "setup", syncName);
    cli(0, "sync", syncName);
  }

  private void storeConfig(String name, String piPassword) throws Exception {
    run(0, List.of("java", "-cp", HOME + "/target/classes:" + HOME + "/target/lib/*:" + HOME
        + "/target/test-classes", "stubs.ConfigTool", name,
        "http://iotuser:iotpw@localhost:" + iot.server.getAddress().getPort(),
        "http://piuser:" + piPassword + "@localhost:" + pi.getAddress().getPort(), "9191"));
  }

  private String cli(int status, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(args));
    command.add(0, HOME + "/pi-iotcs-bos");
    return run(status, command);
  }

  private String run(int status, List<String> command) throws Exception {
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, status, process.waitFor());
    return output;
  }

  private List<JsonObject> items(String path) {
    List<JsonObject> items = new ArrayList<>();
    iot.list("/iot/api/v2" + path).forEach(item -> items.add(item.getAsJsonObject()));
    return items;
  }

  private static Set<String> names(JsonElement attributes) {
    Set<String> names = new TreeSet<>();
    attributes.getAsJsonArray().forEach(a -> names.add(a.getAsJsonObject().get("name")
        .getAsString() + ":" + a.getAsJsonObject().get("type").getAsString()));
    return names;
  }
}
