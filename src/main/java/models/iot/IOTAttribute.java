package models.iot;

/**
 * An attribute of an IoT device model, asset type or asset.
 */
public class IOTAttribute {

  public enum ValueType { NUMBER, STRING, BOOLEAN, INTEGER, DATE, LIST, DEVICE }

  private String name;
  private String description;
  private ValueType type;
  private Object defaultValue;
  private Object value;
  private String deviceModel;
  private Boolean writable;
  private Boolean required;
  private Boolean unique;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ValueType getType() {
    return type;
  }

  public void setType(ValueType type) {
    this.type = type;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public void setWritable(Boolean writable) {
    this.writable = writable;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  public void setUnique(Boolean unique) {
    this.unique = unique;
  }
}
