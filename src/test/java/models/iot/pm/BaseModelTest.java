package models.iot.pm;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class BaseModelTest {

  private static Object get(BaseModel model, String name) throws Exception {
    java.lang.reflect.Field field = model.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(model);
  }

  @Test
  public void setFieldConvertsToTheFieldType() throws Exception {
    ProductionPlan plan = new ProductionPlan();
    plan.setField("quantity", 1200L);
    assertEquals(1200, get(plan, "quantity"));
    plan.setField("quantity", "7");
    assertEquals(7, get(plan, "quantity"));
    plan.setField("startTime", "2026-12-01T06:00:00Z");
    assertEquals(BaseModel.dateFormat().parse("2026-12-01T06:00:00Z"), get(plan, "startTime"));
    plan.setField("name", 42L);
    assertEquals("42", get(plan, "name"));
    ProductionLine line = new ProductionLine();
    line.setField("machines", "Mixer 1");
    assertEquals(List.of("Mixer 1"), get(line, "machines"));
  }

  @Test(expected = NoSuchFieldException.class)
  public void setFieldRejectsAFieldTheClassLacks() throws Exception {
    new Factory().setField("windows", List.of("w"));
  }
}
