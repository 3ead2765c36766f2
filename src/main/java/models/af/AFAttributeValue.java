package models.af;

/**
 * A value of an attribute or a PI point at a time.
 */
public class AFAttributeValue {

  private String timestamp;
  private Object value;

  public String getTimestamp() {
    return timestamp;
  }

  public Object getValue() {
    return value;
  }
}
