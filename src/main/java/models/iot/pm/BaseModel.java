package models.iot.pm;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A Production Monitoring model, whose fields are set by name from AF attributes.
 */
public abstract class BaseModel {

  /**
   * Dates as AF gives them and as the CSV imports take them, such as "2026-12-01T08:00:00Z".
   */
  public static DateFormat dateFormat() {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /**
   * Sets the field that this model's class declares under name, converting value to the field's
   * type where the two differ: a number or its text to an int or a double, a date's text to a
   * Date, and a single value to a one-item list.
   */
  public void setField(String name, Object value) throws NoSuchFieldException,
      IllegalAccessException, ParseException {
    Field field = getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(this, convert(value, field.getType()));
  }

  private static Object convert(Object value, Class<?> type) throws ParseException {
    if (value == null || type.isInstance(value)) {
      return value;
    } else if (type == String.class) {
      return value.toString();
    } else if (type == Date.class) {
      return dateFormat().parse(value.toString());
    } else if (type == List.class) {
      List<Object> list = new ArrayList<>();
      list.add(value);
      return list;
    } else if (type == int.class || type == Integer.class) {
      return (int) Double.parseDouble(value.toString());
    } else if (type == double.class || type == Double.class) {
      return Double.parseDouble(value.toString());
    }
    return value;
  }
}
