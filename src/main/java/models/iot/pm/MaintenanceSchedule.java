package models.iot.pm;

import java.util.List;

/**
 * A maintenance schedule of a machine and its windows.
 */
public class MaintenanceSchedule extends BaseModel {

  private String name;
  private String machine;
  private List<String> windows;
}
