package models.iot.pm;

import java.util.List;

/**
 * A routing task and the machines it runs on.
 */
public class RoutingTask extends BaseModel {

  private String name;
  private List<String> machines;
  private List<PMAttribute> attributes;
}
