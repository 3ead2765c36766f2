package models.iot;

import java.util.List;

/**
 * An IoT device model, named by its URN.
 */
public class DeviceModel {

  private String urn;
  private String name;
  private String description;
  private List<IOTAttribute> attributes;

  public String getUrn() {
    return urn;
  }

  public void setUrn(String urn) {
    this.urn = urn;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setAttributes(List<IOTAttribute> attributes) {
    this.attributes = attributes;
  }
}
