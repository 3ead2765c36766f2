package models.iot.pm;

/**
 * A free-form attribute of a Production Monitoring model, or the definition of a mapped field.
 */
public class PMAttribute {

  public enum ValueType { NUMBER, STRING, BOOLEAN, INTEGER, DATE, LIST, DEVICE }

  private String name;
  private ValueType type;
  private String deviceModel;
  private Object value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ValueType getType() {
    return type;
  }

  public void setType(ValueType type) {
    this.type = type;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
