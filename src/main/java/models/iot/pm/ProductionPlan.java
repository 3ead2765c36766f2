package models.iot.pm;

import java.util.Date;

/**
 * A plan to produce a quantity of a product from a start time.
 */
public class ProductionPlan extends BaseModel {

  private String name;
  private String product;
  private int quantity;
  private Date startTime;
}
