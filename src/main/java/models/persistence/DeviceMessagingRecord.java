package models.persistence;

/**
 * A device that the gateway registered for one PI point, and the time of the last value it pushed.
 */
public class DeviceMessagingRecord {

  private final String deviceId;
  private final String deviceModelUrn;
  private final String attributeName;
  private final String recordedDataLink;
  private final String lastTime;

  public DeviceMessagingRecord(String deviceId, String deviceModelUrn, String attributeName,
                               String recordedDataLink, String lastTime) {
    this.deviceId = deviceId;
    this.deviceModelUrn = deviceModelUrn;
    this.attributeName = attributeName;
    this.recordedDataLink = recordedDataLink;
    this.lastTime = lastTime;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceModelUrn() {
    return deviceModelUrn;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getRecordedDataLink() {
    return recordedDataLink;
  }

  public String getLastTime() {
    return lastTime;
  }
}
