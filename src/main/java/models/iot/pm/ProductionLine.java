package models.iot.pm;

import java.util.List;

/**
 * A production line and the machines on it.
 */
public class ProductionLine extends BaseModel {

  private String name;
  private List<String> machines;
}
