package models.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConfigRulesTest {

  @Test
  public void storedUrlsGiveUserPasswordAndPlainUrl() {
    IntegratorConfig config = new IntegratorConfig(
        "https://iotuser:<IOT_PASSWORD>@iot-server.example:443", "http://pi.example:8080");
    assertEquals("https://iot-server.example:443", config.getIotcsURL());
    assertEquals("iotuser", config.getIotcsUser());
    assertEquals("<IOT_PASSWORD>", config.getIotcsPwd());
    assertEquals("http://pi.example:8080", config.getPiServerURL());
    assertNull(config.getPiServerUser());
  }

  @Test
  public void templatePathsAreSeparatedByCommas() {
    assertEquals(List.of("\\\\S\\D\\ElementTemplates[A]", "\\\\S\\D\\ElementTemplates[B]"),
        new SyncConfig("s", "c", Map.of("aft",
            "\\\\S\\D\\ElementTemplates[A], \\\\S\\D\\ElementTemplates[B]")).getTemplatePaths());
    assertEquals(List.of(), new SyncConfig("s", "c", Map.of()).getTemplatePaths());
  }
}
