package models.persistence;

/**
 * The servers that a config names. Each stored URL carries its user and password, as in
 * "https://user:password@host:443".
 */
public class IntegratorConfig {

  private final String[] iotcs;
  private final String[] piServer;

  public IntegratorConfig(String iotcsUrl, String piServerUrl) {
    this.iotcs = split(iotcsUrl);
    this.piServer = split(piServerUrl);
  }

  /**
   * {the URL without its user and password, the user, the password}.
   */
  private static String[] split(String url) {
    int start = url.indexOf("://") + 3;
    int at = url.lastIndexOf('@');
    if (at < start) {
      return new String[] {url, null, null};
    }
    String userInfo = url.substring(start, at);
    int colon = userInfo.indexOf(':');
    String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
    String pwd = colon < 0 ? null : userInfo.substring(colon + 1);
    return new String[] {url.substring(0, start) + url.substring(at + 1), user, pwd};
  }

  public String getIotcsURL() {
    return iotcs[0];
  }

  public String getIotcsUser() {
    return iotcs[1];
  }

  public String getIotcsPwd() {
    return iotcs[2];
  }

  public String getPiServerURL() {
    return piServer[0];
  }

  public String getPiServerUser() {
    return piServer[1];
  }

  public String getPiServerPwd() {
    return piServer[2];
  }
}
