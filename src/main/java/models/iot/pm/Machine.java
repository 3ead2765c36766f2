package models.iot.pm;

import java.util.List;

/**
 * A machine of a machine type; its PI points are devices.
 */
public class Machine extends BaseModel {

  private String id;
  private String name;
  private String type;
  private String description;
  private List<PMAttribute> attributes;
}
