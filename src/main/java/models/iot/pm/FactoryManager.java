package models.iot.pm;

/**
 * The manager of a factory.
 */
public class FactoryManager extends BaseModel {

  private String name;
  private String email;
}
