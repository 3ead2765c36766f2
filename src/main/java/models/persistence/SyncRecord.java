package models.persistence;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import models.iot.IOTAttribute;
import models.iot.pm.PMAttribute;

/**
 * What setup stored for one AF template of a sync: the IoT business object it becomes, its device
 * model and its attribute definitions, kept as JSON.
 */
public class SyncRecord {

  private static final Gson gson = new Gson();

  private final String templateId;
  private final String templateName;
  private final String iotBO;
  private final String deviceModelUrn;
  private final String attributeDefinitions;
  private final String pmAttributeDefinitions;

  public SyncRecord(String templateId, String templateName, String iotBO, String deviceModelUrn,
                    String attributeDefinitions, String pmAttributeDefinitions) {
    this.templateId = templateId;
    this.templateName = templateName;
    this.iotBO = iotBO;
    this.deviceModelUrn = deviceModelUrn;
    this.attributeDefinitions = attributeDefinitions;
    this.pmAttributeDefinitions = pmAttributeDefinitions;
  }

  public String getTemplateId() {
    return templateId;
  }

  public String getTemplateName() {
    return templateName;
  }

  public String getIotBO() {
    return iotBO;
  }

  public String getDeviceModelUrn() {
    return deviceModelUrn;
  }

  /**
   * A new map on each call, so a caller may change it.
   */
  public Map<String, IOTAttribute> getAttributeDefinitions() {
    return gson.fromJson(attributeDefinitions,
        new TypeToken<Map<String, IOTAttribute>>() { }.getType());
  }

  /**
   * A new map on each call, so a caller may change it.
   */
  public Map<String, PMAttribute> getPmAttributeDefinitions() {
    return gson.fromJson(pmAttributeDefinitions,
        new TypeToken<Map<String, PMAttribute>>() { }.getType());
  }
}
