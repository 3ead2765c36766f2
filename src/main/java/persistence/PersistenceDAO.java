package persistence;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import models.af.AFTemplate;
import models.iot.IOTAttribute;
import models.iot.pm.PMAttribute;
import models.persistence.DeviceMessagingRecord;
import models.persistence.IntegratorConfig;
import models.persistence.SyncConfig;
import models.persistence.SyncRecord;

/**
 * The local store: one SQLite file in the working directory, holding the configs, what setup
 * found for each template, the IoT models registered for AF objects and the gateway's devices.
 */
public class PersistenceDAO {

  private static final String URL = "jdbc:sqlite:pi-iotcs-bos.db";
  private static final String[] TABLES = {"integrator_config", "sync_config", "sync_config_value",
      "sync_record", "model_registered", "device_messaging_record"};
  private static final String SYNC_RECORD_COLUMNS = "template_id, template_name, iot_bo, "
      + "device_model_urn, attribute_definitions, pm_attribute_definitions";
  private static final Gson gson = new Gson();

  private final Connection connection;

  public PersistenceDAO() {
    try {
      connection = DriverManager.getConnection(URL);
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot open the store " + URL, e);
    }
    existedOrCreate();
  }

  public void existedOrCreate() {
    update("CREATE TABLE IF NOT EXISTS integrator_config (name TEXT PRIMARY KEY, iotcs_url TEXT,"
        + " pi_server_url TEXT, port INTEGER)");
    update("CREATE TABLE IF NOT EXISTS sync_config (sync_name TEXT PRIMARY KEY, config_name TEXT)");
    update("CREATE TABLE IF NOT EXISTS sync_config_value (sync_name TEXT, name TEXT, value TEXT,"
        + " PRIMARY KEY (sync_name, name))");
    update("CREATE TABLE IF NOT EXISTS sync_record (sync_name TEXT, template_id TEXT,"
        + " template_name TEXT, template_path TEXT, iot_bo TEXT, device_model_urn TEXT,"
        + " attribute_definitions TEXT, pm_attribute_definitions TEXT,"
        + " synced_count INTEGER DEFAULT 0, PRIMARY KEY (sync_name, template_id))");
    update("CREATE TABLE IF NOT EXISTS model_registered (sync_name TEXT, app TEXT, af_id TEXT,"
        + " iot_id TEXT, type TEXT)");
    update("CREATE TABLE IF NOT EXISTS device_messaging_record (device_id TEXT PRIMARY KEY,"
        + " sync_name TEXT, device_model_urn TEXT, attribute_name TEXT, recorded_data_link TEXT,"
        + " last_time TEXT)");
  }

  public void drop() {
    for (String table : TABLES) {
      update("DROP TABLE IF EXISTS " + table);
    }
  }

  public void putIntegratorConfig(String name, String iotcsUrl, String piServerUrl, int port) {
    update("INSERT OR REPLACE INTO integrator_config VALUES (?, ?, ?, ?)",
        name, iotcsUrl, piServerUrl, port);
  }

  public IntegratorConfig getIntegratorConfig(String name) {
    return first(query("SELECT iotcs_url, pi_server_url FROM integrator_config WHERE name = ?",
        rs -> new IntegratorConfig(rs.getString(1), rs.getString(2)), name));
  }

  public void putSyncConfig(String syncName, String configName) {
    update("INSERT OR REPLACE INTO sync_config VALUES (?, ?)", syncName, configName);
  }

  public void putSyncConfigValue(String syncName, String name, String value) {
    update("INSERT OR REPLACE INTO sync_config_value VALUES (?, ?, ?)", syncName, name, value);
  }

  /**
   * Null when no sync of that name was initialized.
   */
  public SyncConfig getSyncConfig(String syncName) {
    String configName = first(query("SELECT config_name FROM sync_config WHERE sync_name = ?",
        rs -> rs.getString(1), syncName));
    if (configName == null) {
      return null;
    }
    Map<String, String> values = new HashMap<>();
    query("SELECT name, value FROM sync_config_value WHERE sync_name = ?",
        rs -> values.put(rs.getString(1), rs.getString(2)), syncName);
    return new SyncConfig(syncName, configName, values);
  }

  public void putSyncRecord(String syncName, AFTemplate afTemplate, String deviceModelUrn,
                            String iotBO) {
    update("INSERT OR REPLACE INTO sync_record (sync_name, template_id, template_name,"
        + " template_path, iot_bo, device_model_urn) VALUES (?, ?, ?, ?, ?, ?)", syncName,
        afTemplate.getWebId(), afTemplate.getName(), afTemplate.getPath(), iotBO, deviceModelUrn);
  }

  public void putAttributeDefinition(String syncName, String templateId,
                                     Map<String, IOTAttribute> definitions, String urn) {
    putDefinitions("attribute_definitions", syncName, templateId, definitions, urn);
  }

  public void putPMAttributeDefinition(String syncName, String templateId,
                                       Map<String, PMAttribute> definitions, String urn) {
    putDefinitions("pm_attribute_definitions", syncName, templateId, definitions, urn);
  }

  private void putDefinitions(String column, String syncName, String templateId,
                              Map<String, ?> definitions, String urn) {
    update("UPDATE sync_record SET " + column + " = ?, device_model_urn = ? WHERE sync_name = ?"
        + " AND template_id = ?", gson.toJson(definitions), urn, syncName, templateId);
  }

  public SyncRecord getSyncRecordFromPath(String syncName, String templatePath) {
    return first(getSyncRecords("sync_name = ? AND template_path = ?", syncName, templatePath));
  }

  public SyncRecord getSyncRecordFromName(String syncName, String templateName) {
    return first(getSyncRecords("sync_name = ? AND template_name = ?", syncName, templateName));
  }

  public List<SyncRecord> getPMSyncRecordsFromSyncName(String syncName) {
    return getSyncRecords("sync_name = ?", syncName);
  }

  private List<SyncRecord> getSyncRecords(String where, Object... params) {
    return query("SELECT " + SYNC_RECORD_COLUMNS + " FROM sync_record WHERE " + where,
        rs -> new SyncRecord(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
            rs.getString(5), rs.getString(6)), params);
  }

  /**
   * Counts one more AF element synced for the template.
   */
  public void increaseSyncRecord(String templateId) {
    update("UPDATE sync_record SET synced_count = synced_count + 1 WHERE template_id = ?",
        templateId);
  }

  public void putModelRegistered(String syncName, String app, String afId, String iotId,
                                 String type) {
    update("INSERT INTO model_registered VALUES (?, ?, ?, ?, ?)", syncName, app, afId, iotId, type);
  }

  /**
   * The id of the IoT model registered for an AF object in an app; null when none is.
   */
  public String getModelRegistered(String afId, String app) {
    return first(query("SELECT iot_id FROM model_registered WHERE af_id = ? AND app = ?",
        rs -> rs.getString(1), afId, app));
  }

  /**
   * {IoT model id: its kind, such as "Asset"} for every model registered by the sync in an app.
   */
  public Map<String, String> getIotModelsRegistered(String syncName, String app) {
    Map<String, String> models = new LinkedHashMap<>();
    query("SELECT iot_id, type FROM model_registered WHERE sync_name = ? AND app = ?",
        rs -> models.put(rs.getString(1), rs.getString(2)), syncName, app);
    return models;
  }

  public void putDeviceMessagingRecord(String syncName, DeviceMessagingRecord record) {
    update("INSERT OR REPLACE INTO device_messaging_record VALUES (?, ?, ?, ?, ?, ?)",
        record.getDeviceId(), syncName, record.getDeviceModelUrn(), record.getAttributeName(),
        record.getRecordedDataLink(), record.getLastTime());
  }

  /**
   * Keeps the time of the last value pushed for the device.
   */
  public void putDeviceMessagingLastTime(String deviceId, String lastTime) {
    update("UPDATE device_messaging_record SET last_time = ? WHERE device_id = ?", lastTime,
        deviceId);
  }

  public List<DeviceMessagingRecord> getSyncedDeviceMessagingRecordList(String syncName) {
    return query("SELECT device_id, device_model_urn, attribute_name, recorded_data_link,"
        + " last_time FROM device_messaging_record WHERE sync_name = ?",
        rs -> new DeviceMessagingRecord(rs.getString(1), rs.getString(2), rs.getString(3),
            rs.getString(4), rs.getString(5)), syncName);
  }

  private interface RowReader<T> {
    T read(ResultSet rs) throws SQLException;
  }

  private static <T> T first(List<T> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }

  private <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
    try (PreparedStatement statement = prepare(sql, params);
         ResultSet rs = statement.executeQuery()) {
      List<T> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(reader.read(rs));
      }
      return rows;
    } catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  private void update(String sql, Object... params) {
    try (PreparedStatement statement = prepare(sql, params)) {
      statement.executeUpdate();
    } catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  private PreparedStatement prepare(String sql, Object... params) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      statement.setObject(i + 1, params[i]);
    }
    return statement;
  }
}
