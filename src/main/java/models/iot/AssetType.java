package models.iot;

import java.util.List;

/**
 * An Asset Monitoring asset type.
 */
public class AssetType {

  private String name;
  private String description;
  private List<IOTAttribute> attributes;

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
