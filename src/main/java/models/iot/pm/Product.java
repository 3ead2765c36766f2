package models.iot.pm;

import java.util.List;

/**
 * A product, with its free-form attributes.
 */
public class Product extends BaseModel {

  private String name;
  private String unit;
  private List<PMAttribute> attributes;
}
