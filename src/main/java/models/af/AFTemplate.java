package models.af;

/**
 * An AF element template.
 */
public class AFTemplate {

  private String webId;
  private String name;
  private String path;
  private Links links;

  public String getWebId() {
    return webId;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public Links getLinks() {
    return links;
  }

  /**
   * Null when the template derives from no other.
   */
  public String getBaseTemplateLink() {
    return links.getBaseTemplate();
  }
}
