package models.iot;

/**
 * Asks the gateway to register a device for one PI point of an AF attribute.
 */
public class ActivationRequest {

  private final String attributeName;
  private final String deviceModelUrn;
  private final String pointWebId;
  private final String recordedDataLink;
  private final String unit;
  private final String syncName;

  public ActivationRequest(String attributeName, String deviceModelUrn, String pointWebId,
                           String recordedDataLink, String unit, String syncName) {
    this.attributeName = attributeName;
    this.deviceModelUrn = deviceModelUrn;
    this.pointWebId = pointWebId;
    this.recordedDataLink = recordedDataLink;
    this.unit = unit;
    this.syncName = syncName;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getDeviceModelUrn() {
    return deviceModelUrn;
  }

  public String getPointWebId() {
    return pointWebId;
  }

  public String getRecordedDataLink() {
    return recordedDataLink;
  }

  public String getUnit() {
    return unit;
  }

  public String getSyncName() {
    return syncName;
  }
}
