package models.iot.pm;

/**
 * A floor plan of a factory.
 */
public class FactoryFloorPlan extends BaseModel {

  private String name;
  private String image;
}
