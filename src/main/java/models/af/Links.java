package models.af;

/**
 * The "Links" of a PI Web API object: absolute URLs of what it refers to.
 */
public class Links {

  private String elements;
  private String attributes;
  private String attributeTemplates;
  private String baseTemplate;
  private String value;
  private String point;
  private String recordedData;

  public String getElements() {
    return elements;
  }

  public String getAttributes() {
    return attributes;
  }

  public String getAttributeTemplates() {
    return attributeTemplates;
  }

  public String getBaseTemplate() {
    return baseTemplate;
  }

  public String getValue() {
    return value;
  }

  public String getPoint() {
    return point;
  }

  public String getRecordedData() {
    return recordedData;
  }
}
