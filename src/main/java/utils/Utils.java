package utils;

public class Utils {

  /**
   * The name an IoT attribute may have: every character other than a letter, a digit or "_"
   * becomes "_", so "Max Temp" gives "Max_Temp".
   */
  public static String toCompatibleAttributeName(String name) {
    return name.replaceAll("[^a-zA-Z0-9_]", "_");
  }
}
