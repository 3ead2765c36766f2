package models.af;

/**
 * A PI point that an AF attribute refers to.
 */
public class PIPoint {

  private String webId;
  private String name;
  private String engineeringUnits;
  private Links links;

  public String getWebId() {
    return webId;
  }

  public String getName() {
    return name;
  }

  public String getUnit() {
    return engineeringUnits;
  }

  public String getRecordedDataLink() {
    return links.getRecordedData();
  }
}
