package models.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stored parameters of one sync: its integrator config and the values given to init.
 */
public class SyncConfig {

  private final String syncName;
  private final String configName;
  private final Map<String, String> values;

  public SyncConfig(String syncName, String configName, Map<String, String> values) {
    this.syncName = syncName;
    this.configName = configName;
    this.values = values;
  }

  public String getSyncName() {
    return syncName;
  }

  public String getConfigName() {
    return configName;
  }

  public String getIotAppName() {
    return values.get("iotapp");
  }

  public String getMappingFilePath() {
    return values.get("mapping");
  }

  /**
   * The AF template paths given with "-aft", several separated by commas.
   */
  public List<String> getTemplatePaths() {
    List<String> paths = new ArrayList<>();
    if (values.get("aft") != null) {
      for (String path : values.get("aft").split(",")) {
        paths.add(path.trim());
      }
    }
    return paths;
  }

  /**
   * The id of the gateway device registered for this sync, null when none is.
   */
  public String getGatewayId() {
    return values.get("gateway");
  }
}
