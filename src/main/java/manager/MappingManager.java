package manager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON mapping file: a list of {"afTemplate": path, "iotModel": business-object name,
 * "fields": {AF attribute name: IoT field name, or "attributes" for a free-form attribute}}.
 */
public class MappingManager {

  private final Map<String, String> afTemplateToBOMap = new LinkedHashMap<>();
  private final Map<String, Map<String, String>> templateFieldsMap = new LinkedHashMap<>();

  public MappingManager(String path) {
    List<Mapping> mappings;
    try {
      mappings = new Gson().fromJson(Files.readString(Paths.get(path)),
          new TypeToken<List<Mapping>>() { }.getType());
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read the mapping file " + path, e);
    }
    for (Mapping mapping : mappings) {
      afTemplateToBOMap.put(mapping.afTemplate, mapping.iotModel);
      templateFieldsMap.put(mapping.afTemplate, mapping.fields);
    }
  }

  /**
   * {AF template path: IoT business-object name}.
   */
  public Map<String, String> getAfTemplateToBOMap() {
    return afTemplateToBOMap;
  }

  /**
   * {AF template path: {AF attribute name: IoT field name}}.
   */
  public Map<String, Map<String, String>> getTemplateFieldsMap() {
    return templateFieldsMap;
  }

  private static class Mapping {
    String afTemplate;
    String iotModel;
    Map<String, String> fields;
  }
}
