package models.iot.pm;

import java.util.List;

/**
 * A factory, with its manager and floor plans.
 */
public class Factory extends BaseModel {

  private String id;
  private String name;
  private String location;
  private FactoryManager factoryManager;
  private List<FactoryFloorPlan> floorPlans;
}
