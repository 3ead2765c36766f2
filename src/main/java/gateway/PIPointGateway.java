package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import manager.IOTCSAccessManager;
import manager.PIServerAccessManager;

import models.af.AFAttributeValue;
import models.iot.ActivationRequest;
import models.persistence.DeviceMessagingRecord;
import models.persistence.IntegratorConfig;
import models.persistence.SyncConfig;

import org.apache.log4j.Logger;

import persistence.PersistenceDAO;

/**
 * The gateway device of a sync: devices for PI points are registered behind it, and it sends
 * their recorded values to the IoT server as messages.
 */
public class PIPointGateway {

  static final Logger logger = Logger.getLogger(PIPointGateway.class);
  private static final Gson gson = new Gson();

  private final PersistenceDAO persistenceManager = new PersistenceDAO();
  private PIServerAccessManager piServerAccessManager;
  private IOTCSAccessManager iotcsAccessManager;
  private String syncName;
  private String gatewayId;

  /**
   * Reads the sync's stored config, and registers the sync's gateway device unless one is stored.
   */
  public void init(String syncName) {
    this.syncName = syncName;
    SyncConfig syncConfig = persistenceManager.getSyncConfig(syncName);
    IntegratorConfig config = persistenceManager.getIntegratorConfig(syncConfig.getConfigName());
    piServerAccessManager = new PIServerAccessManager(config.getPiServerURL(),
        config.getPiServerUser(), config.getPiServerPwd());
    iotcsAccessManager = new IOTCSAccessManager(config.getIotcsURL(), config.getIotcsUser(),
        config.getIotcsPwd());
    gatewayId = syncConfig.getGatewayId();
    if (gatewayId == null) {
      JsonObject gateway = new JsonObject();
      gateway.addProperty("hardwareId", "pi-gateway:" + syncName);
      gateway.addProperty("type", "GATEWAY");
      gatewayId = iotcsAccessManager.createDevice(gateway);
      persistenceManager.putSyncConfigValue(syncName, "gateway", gatewayId);
      logger.info("Gateway registered: " + gatewayId);
    }
  }

  /**
   * Registers a device behind the gateway for the request's PI point and returns its id.
   */
  public String registerIndirectlyConnectedDevice(ActivationRequest request) {
    JsonObject device = new JsonObject();
    device.addProperty("hardwareId", request.getSyncName() + ":" + request.getPointWebId());
    device.addProperty("gatewayId", gatewayId);
    device.addProperty("deviceModel", request.getDeviceModelUrn());
    device.addProperty("attribute", request.getAttributeName());
    device.addProperty("unit", request.getUnit());
    String deviceId = iotcsAccessManager.createDevice(device);
    persistenceManager.putDeviceMessagingRecord(request.getSyncName(), new DeviceMessagingRecord(
        deviceId, request.getDeviceModelUrn(), request.getAttributeName(),
        request.getRecordedDataLink(), null));
    return deviceId;
  }

  /**
   * Sends each device's values recorded since the last one sent, as one message a value.
   */
  public void syncPIPoints(String syncName) {
    for (DeviceMessagingRecord record
        : persistenceManager.getSyncedDeviceMessagingRecordList(syncName)) {
      List<AFAttributeValue> values = piServerAccessManager.getRecordedValues(
          record.getRecordedDataLink(), record.getLastTime());
      for (AFAttributeValue value : values) {
        JsonObject data = new JsonObject();
        data.add(record.getAttributeName(), gson.toJsonTree(value.getValue()));
        JsonObject message = new JsonObject();
        message.addProperty("source", record.getDeviceId());
        message.addProperty("gatewayId", gatewayId);
        message.addProperty("format", record.getDeviceModelUrn() + ":attributes");
        message.addProperty("eventTime", value.getTimestamp());
        message.add("data", data);
        iotcsAccessManager.sendMessage(message);
        persistenceManager.putDeviceMessagingLastTime(record.getDeviceId(), value.getTimestamp());
      }
      logger.info("Device " + record.getDeviceId() + ": " + values.size() + " values sent");
    }
  }

  /**
   * Deletes the gateway device and returns the HTTP status.
   */
  public int deleteGateway() {
    int status = iotcsAccessManager.deleteDevice(gatewayId);
    persistenceManager.putSyncConfigValue(syncName, "gateway", null);
    return status;
  }
}
