package models.iot.pm;

import java.util.List;

/**
 * The type of the machines of one AF template, with their free-form attributes.
 */
public class MachineType extends BaseModel {

  private String name;
  private String description;
  private List<PMAttribute> attributes;

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setAttributes(List<PMAttribute> attributes) {
    this.attributes = attributes;
  }
}
