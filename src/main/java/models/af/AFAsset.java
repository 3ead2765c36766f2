package models.af;

import java.util.List;

/**
 * An AF element, with the attributes read for it.
 */
public class AFAsset {

  private String webId;
  private String name;
  private String templateName;
  private Links links;
  private transient List<AFAttribute> attributes;

  public String getWebId() {
    return webId;
  }

  public String getName() {
    return name;
  }

  public String getTemplateName() {
    return templateName;
  }

  public Links getLinks() {
    return links;
  }

  public List<AFAttribute> getAttributes() {
    return attributes;
  }

  public void setAttributes(List<AFAttribute> attributes) {
    this.attributes = attributes;
  }
}
