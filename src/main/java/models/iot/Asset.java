package models.iot;

import java.util.List;

/**
 * An Asset Monitoring asset of an asset type.
 */
public class Asset {

  private String name;
  private String type;
  private List<IOTAttribute> attributes;

  public void setName(String name) {
    this.name = name;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setAttributes(List<IOTAttribute> attributes) {
    this.attributes = attributes;
  }
}
