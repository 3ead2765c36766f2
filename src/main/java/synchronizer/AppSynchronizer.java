/*
 * Shared base for app synchronizers that turn PI AF templates, assets and attributes into IoT
 * device models and attributes. Its access managers are static and shared by every instance.
 * prepareBeforeSetupAndSync must run first, since it builds the PI server and IoT managers from
 * the stored configs; the persistence DAO is created when the class loads. Subclasses supply
 * setup, sync and clean, and use the protected helpers to walk a template's base chain, map AF
 * types to IoT types, build device models from PI Point attributes and fetch assets with their
 * attributes.
 */
package synchronizer;

import exception.AttributeNotFoundException;
import exception.TemplateNotExistException;

import gateway.PIPointGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manager.IOTCSAccessManager;
import manager.MappingManager;
import manager.PIServerAccessManager;

import models.af.AFAsset;
import models.af.AFAttribute;
import models.af.AFTemplate;
import models.iot.DeviceModel;
import models.iot.IOTAttribute;
import models.persistence.DeviceMessagingRecord;
import models.persistence.IntegratorConfig;
import models.persistence.SyncConfig;

import org.apache.log4j.Logger;

import persistence.PersistenceDAO;

import utils.Utils;

public abstract class AppSynchronizer {

    /**
     * Replaced on each prepareBeforeSetupAndSync call and null before the first one.
     */
    protected static PIServerAccessManager piServerAccessManager;
    protected static IOTCSAccessManager iotcsAccessManager;
    protected static PersistenceDAO persistenceManager;
    protected static MappingManager mappingManager;

    static final Logger logger = Logger.getLogger(AppSynchronizer.class);

    static {
        persistenceManager = new PersistenceDAO();
    }

    /**
     * Stores the sync name against the config name, plus options under the keys iotapp, mapping
     * and aft; a null mapping or template path is not stored.
     */
    public static void init(String syncName, String configName, String iotApp, String mapFilePath, String afTemplatePath) {
        persistenceManager.putSyncConfig(syncName, configName);
        persistenceManager.putSyncConfigValue(syncName, "iotapp", iotApp);

        if (mapFilePath != null) {
            persistenceManager.putSyncConfigValue(syncName, "mapping", mapFilePath);
        }

        if (afTemplatePath != null) {
            persistenceManager.putSyncConfigValue(syncName, "aft", afTemplatePath);
        }
    }

    public abstract void setup(SyncConfig syncConfig) throws TemplateNotExistException,
        AttributeNotFoundException;

    public abstract void sync(SyncConfig syncConfig, PIPointGateway piPointGateway);

    public abstract void clean(SyncConfig syncConfig);

    /**
     * Deletes every device recorded as synced for this sync name, then only the first record's
     * device model, and returns that model's URN. When there are no records it deletes nothing and
     * returns null. It reloads the managers itself first.
     */
    public String cleanDevices(SyncConfig syncConfig){
        AppSynchronizer.prepareBeforeSetupAndSync(syncConfig.getSyncName());
        List<DeviceMessagingRecord> devicesToDelete
            = persistenceManager.getSyncedDeviceMessagingRecordList(syncConfig.getSyncName());
        if (devicesToDelete == null || devicesToDelete.size() == 0) return null;
        for (DeviceMessagingRecord record : devicesToDelete)
            logger.info("Delete device status: " + iotcsAccessManager.deleteDevice(
                record.getDeviceId()));
        String urn = devicesToDelete.get(0).getDeviceModelUrn();
        logger.info("Delete device model status: " + iotcsAccessManager.deleteDeviceModel(urn));

        return urn;
    }

    /**
     * Reads the sync config, then the integrator config it names, and rebuilds both static access
     * managers from the integrator's URLs and credentials.
     */
    public static SyncConfig prepareBeforeSetupAndSync(String syncName) {
        SyncConfig syncConfig = persistenceManager.getSyncConfig(syncName);
        String configName = syncConfig.getConfigName();
        IntegratorConfig sysConfig = persistenceManager.getIntegratorConfig(configName);

        piServerAccessManager = new PIServerAccessManager(
            sysConfig.getPiServerURL(), sysConfig.getPiServerUser(), sysConfig.getPiServerPwd());
        iotcsAccessManager
            = new IOTCSAccessManager(sysConfig.getIotcsURL(), sysConfig.getIotcsUser(),
            sysConfig.getIotcsPwd());

        return syncConfig;
    }

    /**
     * The URN doubles as the model name; if no attribute is a PI Point, no model is sent.
     */
    protected void createDeviceModel(String iotApp, String urn, List<AFAttribute>
        allAfTemplateAttributes) {
        // create device model first
        List<IOTAttribute> deviceModelAttributes = new ArrayList<>
            (toDeviceModelAttributes(allAfTemplateAttributes));
        if (!deviceModelAttributes.isEmpty()) {

            DeviceModel deviceModel = new DeviceModel();
            deviceModel.setUrn(urn);
            deviceModel.setName(urn);
            deviceModel.setDescription("Device Model for OSISoft AF Template: " + urn);
            deviceModel.setAttributes(deviceModelAttributes);

            iotcsAccessManager.createDeviceModel(deviceModel, iotApp);
        }
    }

    /**
     * Collects attributes from the template, then from each base template in turn, until the base
     * lookup returns null. Derived attributes come before base ones, and duplicates are kept.
     * Throws when the whole chain yields none.
     */
    protected List<AFAttribute> getAFAttributeFromTemplate(AFTemplate afTemplate) throws
        AttributeNotFoundException {

        // keep the name, the loop below walks the base templates until null
        String templateName = afTemplate.getName();
        List<AFAttribute> allAfTemplateAttributes = new ArrayList<AFAttribute>();
        do {
            List<AFAttribute> afTemplateAttributes =
                piServerAccessManager.getAFTemplateAttributes(afTemplate);
            if (afTemplateAttributes != null) {
                allAfTemplateAttributes.addAll(afTemplateAttributes);
            }

            String templateLink = afTemplate.getBaseTemplateLink();
            afTemplate = piServerAccessManager.getAFTemplateByUrl(templateLink);

        } while (afTemplate != null);

        if (allAfTemplateAttributes.isEmpty()) {
            throw new AttributeNotFoundException("No attribute found in PI server for template " +
                "with name " + templateName);
        }

        return allAfTemplateAttributes;
    }

    /**
     * Each PI Point attribute gets a compatible name, its AF description and a mapped type and
     * default, and is made read-only.
     */
    protected List<IOTAttribute> toDeviceModelAttributes(List<AFAttribute> afTemplateAttributes) {

        List<IOTAttribute> deviceModelAttributes = new ArrayList<IOTAttribute>();

        // only PI Point attributes become device model attributes
        for (AFAttribute afAttribute : afTemplateAttributes) {
            if (!"PI Point".equals(afAttribute.getDataReferencePlugIn())) continue;
            IOTAttribute deviceModelAttribute = new IOTAttribute();
            deviceModelAttribute.setName(Utils.toCompatibleAttributeName(afAttribute.getName()));
            deviceModelAttribute.setDescription(afAttribute.getDescription());
            getTypeAndSetDefaultValue(deviceModelAttribute, afAttribute);
            deviceModelAttribute.setWritable(false);

            deviceModelAttributes.add(deviceModelAttribute);
        }

        return deviceModelAttributes;
    }

    /**
     * The result is keyed by AF name, so attributes that share a name overwrite each other. With
     * no field map, all attributes are kept under compatible names. With one, only names found in
     * fieldMaps[0] are kept, under the mapped name; extra maps are ignored. PI Point attributes
     * become DEVICE attributes that point at urn.
     */
    protected Map<String, IOTAttribute> convertAFAttributeToIOTAttribute(String urn,
                                                                         List<AFAttribute> afTemplateAttributes, Map<String, String>... fieldMaps) {
        Map<String, IOTAttribute> assetTypeAttributes = new HashMap<String, IOTAttribute>();
        for (AFAttribute afAttribute : afTemplateAttributes) {
            IOTAttribute assetTypeAttribute = new IOTAttribute();

            if (fieldMaps.length == 0) {
                assetTypeAttribute.setName(Utils.toCompatibleAttributeName(afAttribute.getName()));
            } else {
                Map<String, String> fieldMap = fieldMaps[0];
                String iotAttributeName = fieldMap.get(afAttribute.getName());
                if (iotAttributeName == null) {
                    continue;
                } else {
                    assetTypeAttribute.setName(iotAttributeName);
                }
            }

            if ("PI Point".equals(afAttribute.getDataReferencePlugIn())) {
                assetTypeAttribute.setType(IOTAttribute.ValueType.DEVICE);
                assetTypeAttribute.setDeviceModel(urn);
                assetTypeAttribute.setRequired(false);
                assetTypeAttribute.setUnique(false);
            } else {
                getTypeAndSetDefaultValue(assetTypeAttribute, afAttribute);
            }

            assetTypeAttributes.put(afAttribute.getName(), assetTypeAttribute);
        }

        return assetTypeAttributes;
    }

    /**
     * Defaults are parsed from their string form, so one that does not parse throws
     * NumberFormatException.
     */
    protected void getTypeAndSetDefaultValue(IOTAttribute iotAttribute, AFAttribute afAttribute) {
        Object defaultValue = afAttribute.getDefaultValue();

        // Integer types share INTEGER and are parsed as long, so an Int64 default fits.
        // DateTime gets no default value.
        switch (afAttribute.getType()) {
        case "Double":
            iotAttribute.setType(IOTAttribute.ValueType.NUMBER);
            if (defaultValue != null) {
                iotAttribute.setDefaultValue(Double.parseDouble(defaultValue.toString()));
            }
            break;
        case "Boolean":
            iotAttribute.setType(IOTAttribute.ValueType.BOOLEAN);
            if (defaultValue != null) {
                iotAttribute.setDefaultValue(Boolean.parseBoolean(defaultValue.toString()));
            }
            break;
        case "Int64":
        case "Int32":
        case "Int16":
            iotAttribute.setType(IOTAttribute.ValueType.INTEGER);
            if (defaultValue != null) {
                iotAttribute.setDefaultValue(Long.parseLong(defaultValue.toString()));
            }
            break;
        case "DateTime":
            iotAttribute.setType(IOTAttribute.ValueType.DATE);
            break;
        default:
            // matches needs the whole name to fit, so Int32Array becomes LIST while an unlisted
            // type such as Single becomes STRING.
            if (afAttribute.getType().matches("\\w+Array")) {
                iotAttribute.setType(IOTAttribute.ValueType.LIST);
            } else {
                iotAttribute.setType(IOTAttribute.ValueType.STRING);
            }
        }
    }

    /**
     * Runs of backslashes become one colon, then characters outside the class, such as spaces, are
     * dropped, and appType is joined with no separator. Example: Plant\Pump Unit with appType am
     * gives urn:osisoft:af:amPlant:PumpUnit.
     */
    protected String getDeviceModelURN(String templateName, String appType) {
        return "urn:osisoft:af:" + appType
            + templateName.replaceAll("\\\\+", ":").replaceAll("[^:a-zA-Z0-9-_~]", "");
    }

    /**
     * Each search hit is fetched again by WebId, and only assets whose template name equals
     * templateName exactly are kept before their attributes load.
     */
    protected List<AFAsset> searchAFAssets(String templateName) {
        List<AFAsset> tempAFAssets = piServerAccessManager.getAFAssetsByTemplateName(templateName);
        List<AFAsset> afAssets = new ArrayList<AFAsset>();
        for (AFAsset tempAsset : tempAFAssets) {
            AFAsset afAsset = piServerAccessManager.getAFAssetByWebId(tempAsset.getWebId());
            if (afAsset.getTemplateName().equals(templateName)) {
                afAssets.add(afAsset);
            }
        }
        setAFAssetsAttributes(afAssets);
        return afAssets;
    }

    /**
     * Unlike searchAFAssets, these assets are not filtered by template.
     */
    protected List<AFAsset> getAFAssetsByURL(String url) {
        List<AFAsset> afAssets = piServerAccessManager.getAFAssetsByURL(url);
        setAFAssetsAttributes(afAssets);
        return afAssets;
    }

    /**
     * Sets each asset's attributes in place, with one server call per asset.
     */
    private void setAFAssetsAttributes(List<AFAsset> afAssets) {
        for (AFAsset afAsset : afAssets) {
            logger.info("AFAsset Name: " + afAsset.getName() + " | WebId: " + afAsset.getWebId());
            List<AFAttribute> afAssetAttributes
                = piServerAccessManager.getAFAssetAttributes(afAsset.getWebId());
            afAsset.setAttributes(afAssetAttributes);
        }
    }
}
