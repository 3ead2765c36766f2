package manager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import exception.TemplateNotExistException;

import java.util.List;

import models.af.AFAsset;
import models.af.AFAttribute;
import models.af.AFAttributeValue;
import models.af.AFTemplate;
import models.af.PIPoint;

import utils.RestClient;

/**
 * Reads templates, elements, attributes, values and PI points from a PI Web API server.
 */
public class PIServerAccessManager {

  // PI Web API names its fields "WebId", "Name", ...; a whole number stays a whole number.
  private static final Gson gson = new GsonBuilder()
      .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
      .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

  private final RestClient client;

  public PIServerAccessManager(String url, String user, String pwd) {
    client = new RestClient(url + "/piwebapi", user, pwd);
  }

  public AFTemplate getAFTemplateByPath(String path) throws TemplateNotExistException {
    AFTemplate afTemplate = getAFTemplateByUrl(
        client.url("/elementtemplates?path=" + RestClient.encode(path)));
    if (afTemplate == null) {
      throw new TemplateNotExistException("No AF template found in PI server at path " + path);
    }
    return afTemplate;
  }

  public AFTemplate getAFTemplateByUrl(String url) {
    return gson.fromJson(client.get(url), AFTemplate.class);
  }

  public List<AFAttribute> getAFTemplateAttributes(AFTemplate afTemplate) {
    return getItems(afTemplate.getLinks().getAttributeTemplates(), AFAttribute.class);
  }

  public List<AFAsset> getAFAssetsByTemplateName(String templateName) {
    return getItems(client.url("/elements?searchFullHierarchy=true&templateName="
        + RestClient.encode(templateName)), AFAsset.class);
  }

  public AFAsset getAFAssetByWebId(String webId) {
    return gson.fromJson(client.get(client.url("/elements/" + webId)), AFAsset.class);
  }

  public List<AFAsset> getAFAssetsByURL(String url) {
    return getItems(url, AFAsset.class);
  }

  public List<AFAttribute> getAFAssetAttributes(String webId) {
    return getItems(client.url("/elements/" + webId + "/attributes"), AFAttribute.class);
  }

  public AFAttributeValue getAFAttributeValue(String valueLink) {
    return gson.fromJson(client.get(valueLink), AFAttributeValue.class);
  }

  public PIPoint getPIPoint(String pointLink) {
    return gson.fromJson(client.get(pointLink), PIPoint.class);
  }

  /**
   * The values recorded after startTime, oldest first; all of them for a null startTime.
   */
  public List<AFAttributeValue> getRecordedValues(String recordedDataLink, String startTime) {
    String url = startTime == null ? recordedDataLink
        : recordedDataLink + "?startTime=" + RestClient.encode(startTime);
    return getItems(url, AFAttributeValue.class);
  }

  private <T> List<T> getItems(String url, Class<T> itemClass) {
    String body = client.get(url);
    if (body == null) {
      return null;
    }
    return gson.fromJson(JsonParser.parseString(body).getAsJsonObject().get("Items"),
        TypeToken.getParameterized(List.class, itemClass).getType());
  }
}
