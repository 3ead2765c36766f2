package models.af;

/**
 * An attribute of an AF element, or an attribute template of an AF element template.
 */
public class AFAttribute {

  private String name;
  private String description;
  private String type;
  private Object defaultValue;
  private String dataReferencePlugIn;
  private Links links;

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getType() {
    return type;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public String getDataReferencePlugIn() {
    return dataReferencePlugIn;
  }

  public String getValueLink() {
    return links == null ? null : links.getValue();
  }

  /**
   * Null when the attribute has no PI point.
   */
  public String getPointLink() {
    return links == null ? null : links.getPoint();
  }
}
