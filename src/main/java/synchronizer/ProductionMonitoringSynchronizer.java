/*
 * Mirrors AF templates and assets into production-monitoring business objects on an IoT service.
 * setup reads the mapping file and stores a sync record and attribute definitions for each mapped
 * template; Machine templates also get a device model and a MachineType. sync reads those records
 * back in a fixed order: Factory and Product, then Machine, then ProductionLine, RoutingTask and
 * MaintenanceSchedule, then ProductionPlan. The first two groups are built by reflection and
 * created as models, and the last two are imported as CSV files. clean deletes the registered
 * models, machines first, and then the devices. Every step goes through the inherited
 * persistenceManager and access managers, so setup must run before sync.
 */
package synchronizer;

import exception.AttributeNotFoundException;
import exception.TemplateNotExistException;

import gateway.PIPointGateway;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import manager.IOTCSAccessManager;
import manager.MappingManager;

import models.af.AFAsset;
import models.af.AFAttribute;
import models.af.AFAttributeValue;
import models.af.AFTemplate;
import models.af.PIPoint;
import models.iot.ActivationRequest;
import models.iot.pm.BaseModel;
import models.iot.pm.Factory;
import models.iot.pm.FactoryFloorPlan;
import models.iot.pm.FactoryManager;
import models.iot.pm.Machine;
import models.iot.pm.MachineType;
import models.iot.pm.MaintenanceSchedule;
import models.iot.pm.PMAttribute;
import models.iot.pm.Product;
import models.iot.pm.ProductionLine;
import models.iot.pm.ProductionPlan;
import models.iot.pm.RoutingTask;
import models.persistence.SyncConfig;
import models.persistence.SyncRecord;

import persistence.PersistenceDAO;

import utils.Utils;

public class ProductionMonitoringSynchronizer extends AppSynchronizer {

    /**
     * Business-object names as they appear in the mapping and in sync records. Records are
     * compared against these names, ignoring case in sync and clean and exactly in setup and the
     * Factory branch.
     */
    private final static String IOT_PM_FACTORY = "Factory";
    private final static String IOT_PM_FACTORY_FLOOR_PLAN = "FactoryFloorPlan";
    private final static String IOT_PM_FACTORY_MANAGER = "FactoryManager";
    private final static String IOT_PM_MACHINE_TYPE = "MachineType";
    private final static String IOT_PM_MACHINE = "Machine";
    private final static String IOT_PM_MAINTENANCE_SCHEDULE = "MaintenanceSchedule";
    private final static String IOT_PM_PRODUCTION_LINE = "ProductionLine";
    private final static String IOT_PM_PRODUCTION_PLAN = "ProductionPlan";
    private final static String IOT_PM_PRODUCT = "Product";
    private final static String IOT_PM_ROUTING_TASK = "RoutingTask";
    private final static String IOT_PM_RULE = "Rule";
    /**
     * A definition whose IoT name is this value goes into a model's free-form attribute list
     * instead of onto a named field.
     */
    private final static String PM_ATTRIBUTE = "attributes";

    /**
     * Standalone run: resets the store, writes an integrator config, then calls setup, sync and
     * clean in that order on one synchronizer.
     */
    public static void main(String[] args) {
        String syncName = "ProcessBaseSyncPM";
        String configName = "sysconfig";
        // Dropping and recreating the store means no asset counts as already registered, so every
        // asset is created again.
        persistenceManager.drop();
        persistenceManager.existedOrCreate();
        persistenceManager.putIntegratorConfig(configName, "https://<user>:<password>@iotcs-host.example:443",
                "https://<pi-user>:<password>@pi-server.example:443", 9191);
        persistenceManager = new PersistenceDAO();
        ProductionMonitoringSynchronizer.init(syncName, configName, "pm", "mapping.json", null);
        SyncConfig syncConfig = ProductionMonitoringSynchronizer.prepareBeforeSetupAndSync(syncName);
        AppSynchronizer pmSynchronizer = new ProductionMonitoringSynchronizer();
        try {
            pmSynchronizer.setup(syncConfig);
        } catch (TemplateNotExistException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            // A setup failure ends the process with status 1 before any sync starts, because sync
            // reads the records that setup writes.
            System.exit(1);
        } catch (AttributeNotFoundException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        PIPointGateway piPointGateway = new PIPointGateway();
        // The gateway must be initialised before sync, which uses it to register devices for
        // Machine attributes backed by a PI point.
        piPointGateway.init(syncName);
        pmSynchronizer.sync(syncConfig, piPointGateway);
        pmSynchronizer.clean(syncConfig);
    }

    /**
     * Loads the mapping named in the config. For each mapped AF template path it fetches the
     * template and its attributes, stores a sync record, and stores the attribute definitions
     * built from the template's field mapping under the template web id.
     */
    @Override
    public void setup(SyncConfig syncConfig) throws TemplateNotExistException, AttributeNotFoundException{
        String syncName = syncConfig.getSyncName();
        this.mappingManager = new MappingManager(syncConfig.getMappingFilePath());
        Map<String, String> afTemplateToBOMap = mappingManager.getAfTemplateToBOMap(); // <AF template path, IoT Business Object Name>
        Map<String, Map<String, String>> templateFieldsMap = mappingManager.getTemplateFieldsMap();

        // Register each mapped template; Machine templates also get a device model and a MachineType
        Set<String> afTemplatePaths = afTemplateToBOMap.keySet();
        for (String templatePath : afTemplatePaths) {
            AFTemplate afTemplate = piServerAccessManager.getAFTemplateByPath(templatePath);
            String templateName = afTemplate.getName();
            String templateId = afTemplate.getWebId();
            logger.info("AF template name: " + templateName);
            logger.info("AF template webid: " + afTemplate.getWebId());
            Map<String, String> fieldsMap = templateFieldsMap.get(templatePath); // <AF Attribute Name, IOT Attribute Name>
            List<AFAttribute> afTemplateAttributes = getAFAttributeFromTemplate(afTemplate);
            String iotBO = afTemplateToBOMap.get(templatePath);
            // The URN stays empty for templates that are not Machine, and that empty value is what
            // gets stored in their record and definitions.
            String urn = "";
            if (iotBO.equals(IOT_PM_MACHINE)) {
                urn = getDeviceModelURN(templatePath, syncConfig.getIotAppName());
                createDeviceModel(syncConfig.getIotAppName(), urn, afTemplateAttributes);
            }
            persistenceManager.putSyncRecord(syncName, afTemplate, urn, iotBO);
            // This call removes the matched names from fieldsMap. Any keys left in the map become
            // constant-valued definitions.
            Map<String, PMAttribute> afAttributeNameToIOTAttributeMap = convertAFAttributeToPMAttribute(urn,
                    afTemplateAttributes, fieldsMap);
            persistenceManager.putPMAttributeDefinition(syncName, templateId, afAttributeNameToIOTAttributeMap, urn);
            // The MachineType is built from the same definition objects that were just stored.
            // createMachineType renames some of those objects and clears their values.
            if (iotBO.equals(IOT_PM_MACHINE)) {
                createMachineType(syncName, afTemplate.getWebId(), urn, afAttributeNameToIOTAttributeMap);
            }
        }
    }

    /**
     * Runs four groups in a fixed order, so each group's entities exist on the IoT side before the
     * next group is synced. Records for any other business object, such as FactoryFloorPlan or
     * FactoryManager, are not synced on their own here. They are built only as children inside a
     * Factory.
     */
    @Override
    public void sync(SyncConfig syncConfig, PIPointGateway piPointGateway) {
        String syncName = syncConfig.getSyncName();
        List<SyncRecord> records = persistenceManager.getPMSyncRecordsFromSyncName(syncName);
        List<SyncRecord> productAndFactoryRecords = records.stream()
                .filter(r -> r.getIotBO().equalsIgnoreCase(IOT_PM_FACTORY)
                ||r.getIotBO().equalsIgnoreCase(IOT_PM_PRODUCT)).collect(Collectors.toList());
        syncPMBaseModels(productAndFactoryRecords, syncName, piPointGateway);

        List<SyncRecord> machineRecords = records.stream()
                .filter(r -> r.getIotBO().equalsIgnoreCase(IOT_PM_MACHINE)).collect(Collectors.toList());
        syncPMBaseModels(machineRecords, syncName, piPointGateway);

        List<SyncRecord> lineTaskScheduleRecords = records.stream()
                .filter(r -> r.getIotBO().equalsIgnoreCase(IOT_PM_PRODUCTION_LINE)
                || r.getIotBO().equalsIgnoreCase(IOT_PM_ROUTING_TASK)
                || r.getIotBO().equalsIgnoreCase(IOT_PM_MAINTENANCE_SCHEDULE)).collect(Collectors.toList());
        syncPMCSVModels(lineTaskScheduleRecords, syncName);

        List<SyncRecord> planRecords = records.stream()
                .filter(r -> r.getIotBO().equalsIgnoreCase(IOT_PM_PRODUCTION_PLAN)).collect(Collectors.toList());
        syncPMCSVModels(planRecords, syncName);

    }

    /**
     * Runs two passes over the registered models. The first deletes Machine models. The second
     * deletes the rest, skipping Machine, FactoryManager and FactoryFloorPlan. Devices are removed
     * last.
     */
    @Override
    public void clean(SyncConfig syncConfig) {
        Map<String, String> modelsToClean = persistenceManager.getIotModelsRegistered(syncConfig.getSyncName(), "pm");
        for (String key : modelsToClean.keySet()) {
            String type = modelsToClean.get(key);
            if (type.equalsIgnoreCase(IOT_PM_MACHINE)) {
                // urlMap turns the business-object name into the type value that deleteAppModel
                // expects.
                type = IOTCSAccessManager.urlMap.get(type);
                logger.info("Delete " + type + " " + key + " status: "
                        + iotcsAccessManager.deleteAppModel(key, type, "pm"));
            }

        }
        for (String key : modelsToClean.keySet()) {
            String type = modelsToClean.get(key);
            if (type.equalsIgnoreCase(IOT_PM_FACTORY_MANAGER)
                    || type.equalsIgnoreCase(IOT_PM_FACTORY_FLOOR_PLAN))
                continue;
            if (type.equalsIgnoreCase(IOT_PM_MACHINE))
                continue;
            type = IOTCSAccessManager.urlMap.get(type);
            logger.info("Delete " + type + " " + key + " status: "
                    + iotcsAccessManager.deleteAppModel(key, type, "pm"));
        }
        cleanDevices(syncConfig);
    }


    /**
     * Creates one MachineType per Machine template and records its id under the template web id.
     * Later, each Machine model looks up that id to set its type. Only definitions named
     * "attributes" are kept. Each is renamed to its AF attribute key and has its value cleared, so
     * the type describes attributes without holding values. The renaming changes the objects
     * inside the map that was passed in.
     */
    private void createMachineType(String syncName, String templateId, String urn, Map<String, PMAttribute> pmAttributeMap) {
        MachineType machineType = new MachineType();
        machineType.setName(this.convertUrnToName(urn));
        machineType.setDescription("Machine Type for OSISoft AF Template: " + urn);
        List<PMAttribute> attributeList = new ArrayList<>();
        for (String afAttributeName : pmAttributeMap.keySet()) {
            PMAttribute pmAttr = pmAttributeMap.get(afAttributeName);
            if (pmAttr.getName().equals(PM_ATTRIBUTE)) {
                pmAttr.setName(afAttributeName);
                attributeList.add(pmAttr);
            }
        }
        attributeList.forEach(attr -> attr.setValue(null));
        machineType.setAttributes(attributeList);
        String machineTypeId = iotcsAccessManager.createBaseModel(machineType, IOT_PM_MACHINE_TYPE);
        persistenceManager.putModelRegistered(syncName, "pm", templateId, machineTypeId, IOT_PM_MACHINE_TYPE);
    }

    /**
     * Replaces every colon and hyphen with an underscore; for example "urn:a-b:c" becomes
     * "urn_a_b_c".
     */
    private String convertUrnToName(String urn) {
        return urn.replaceAll("[:-]", "_");
    }

    /**
     * For each record, searches the assets of its template and creates one IoT model per asset
     * that is not yet registered. The returned id is registered under the asset web id and the
     * record's counter is increased. An exception on one asset is logged and the loop goes on with
     * the next asset.
     */
    private void syncPMBaseModels(List<SyncRecord> records, String syncName, PIPointGateway piPointGateway) {
        if (records == null || records.isEmpty()) return;
        for (SyncRecord syncRecord: records) {
            String templateName = syncRecord.getTemplateName();
            String iotBO = syncRecord.getIotBO();
            List<AFAsset> afAssets = this.searchAFAssets(templateName);
            for (AFAsset afAsset : afAssets) {
                // Assets registered by an earlier run are skipped, so rerunning sync does not
                // create duplicates for this path.
                if (persistenceManager.getModelRegistered(afAsset.getWebId(), "pm") != null) {
                    logger.info("AF Asset " + afAsset.getWebId() + " already synced.");
                    continue;
                }
                try {
                    BaseModel baseModel = createPMModelBasedOnClassAndAsset(afAsset, syncRecord, syncName, piPointGateway);
                    String pmEntityId = iotcsAccessManager.createBaseModel(baseModel, iotBO);
                    logger.info("PM Entity Id: " + pmEntityId);
                    persistenceManager.putModelRegistered(syncName, "pm", afAsset.getWebId(),
                            pmEntityId, iotBO);
                    // The counter only rises after both creation and registration succeeded for
                    // the asset.
                    persistenceManager.increaseSyncRecord(syncRecord.getTemplateId());
                } catch (IllegalAccessException e) {
                    logger.error(e.getMessage());
                    logger.error(e.getStackTrace());
                } catch (NoSuchFieldException e) {
                    logger.error(e.getMessage());
                    logger.error(e.getStackTrace().toString());
                    e.printStackTrace();
                } catch (ParseException e) {
                    logger.error(e.getMessage());
                    logger.error(e.getStackTrace());
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    logger.error(e.getStackTrace());
                }
            }
        }
    }

    /**
     * Builds a model for each asset of each record, turns it into a CSV file and imports it. This
     * path does not check for earlier registration, so each run imports every asset again.
     */
    private void syncPMCSVModels(List<SyncRecord> records, String syncName) {
        if (records == null || records.isEmpty()) return;
        for (SyncRecord syncRecord: records) {
            String templateName = syncRecord.getTemplateName();
            String iotBO = syncRecord.getIotBO();
            List<AFAsset> afAssets = this.searchAFAssets(templateName);
            for (AFAsset afAsset : afAssets) {
                try {
                    BaseModel baseModel = createPMCSVFileOnClassAndAsset(afAsset, syncRecord);
                    File csvFile = null;
                    // The CSV builder is chosen by the runtime class that reflection produced from
                    // the record's business-object name.
                    if (baseModel instanceof RoutingTask) {
                        csvFile = iotcsAccessManager.givenCSVForNewRouting(baseModel);
                    } else if (baseModel instanceof ProductionLine) {
                        csvFile = iotcsAccessManager.givenCSVForNewProductionLine(baseModel);
                    } else if (baseModel instanceof ProductionPlan) {
                        csvFile = iotcsAccessManager.givenCSVForNewProductionPlan(baseModel);
                    } else if (baseModel instanceof MaintenanceSchedule) {
                        csvFile = iotcsAccessManager.givenCSVForNewMaintenanceSchedule(baseModel);
                    }
                    // urlMap gives the import target for the business-object name. The returned
                    // HTTP-style status is only logged.
                    int status = iotcsAccessManager.whenImportingCSV(csvFile, IOTCSAccessManager.urlMap.get(iotBO));
                    persistenceManager.increaseSyncRecord(syncRecord.getTemplateId());
                    logger.info("Import " + iotBO + " with response status " + status);
                    // The generated CSV is deleted after the import, so the files do not pile up
                    // across assets.
                    csvFile.delete();
                } catch (IllegalAccessException e) {
                    logger.error(e.getMessage());
                    logger.error(e.getStackTrace());
                } catch (NoSuchFieldException e) {
                    logger.error(e.getMessage());
                    logger.error(e.getStackTrace());
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    logger.error(e.getStackTrace());
                }
            }
        }
    }

    /**
     * Instantiates the class named by the business object and fills it from the asset. Matched AF
     * attributes become fields or free-form attributes. Machine attributes backed by a PI point
     * become registered devices. Definitions that no asset attribute matched are applied as
     * constant fields.
     */
    private BaseModel createPMModelBasedOnClassAndAsset(AFAsset afAsset,
                                                        SyncRecord syncRecord, String syncName, PIPointGateway piPointGateway) throws Exception {
        String iotBO = syncRecord.getIotBO();
        Class pmClass = null;
        BaseModel baseModel = null;
        try {
            // The business-object name must be a class under models.iot.pm with a no-argument
            // constructor. Otherwise baseModel stays null and the exception below is thrown.
            pmClass = Class.forName("models.iot.pm." + iotBO);
            baseModel = createBaseModelBasedOnIoTBO(pmClass);
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (baseModel == null)
            throw new Exception("Model " + iotBO + " can't be created");
        Map<String, PMAttribute> attributeDefinitionsMap = syncRecord.getPmAttributeDefinitions();
        // Factory and Machine models take their name from the asset and their id from the asset
        // web id.
        if (pmClass == Factory.class || pmClass == Machine.class) {
            baseModel.setField("name", afAsset.getName());
            baseModel.setField("id", afAsset.getWebId());
        }
        if (pmClass == Machine.class) {
            // Reads the MachineType id that createMachineType registered under this template's web
            // id.
            String machineTypeId = persistenceManager.getModelRegistered(syncRecord.getTemplateId(), "pm");
            baseModel.setField("type", machineTypeId);
        }
        // Builds the Factory's child elements recursively, using each child's own sync record
        // found by its template name. Floor plans are collected into a list. If several children
        // are managers, the last one wins.
        if (pmClass == Factory.class) {
            List<FactoryFloorPlan> planList = new ArrayList<>();
            FactoryManager factoryManager = null;
            String subElementsURL = afAsset.getLinks().getElements();
            List<AFAsset> subAssets = this.getAFAssetsByURL(subElementsURL);
            for (AFAsset subAsset : subAssets) {
                SyncRecord subRecord = persistenceManager.getSyncRecordFromName(syncName, subAsset.getTemplateName());
                String subIotBO = subRecord.getIotBO();
                BaseModel subBaseModel = createPMModelBasedOnClassAndAsset(subAsset, subRecord, syncName, piPointGateway);
                if (subIotBO.equals(IOT_PM_FACTORY_FLOOR_PLAN)) {
                    planList.add((FactoryFloorPlan)subBaseModel);
                } else if (subIotBO.equals(IOT_PM_FACTORY_MANAGER)) {
                    factoryManager = (FactoryManager)subBaseModel;
                }
            }
            if (factoryManager != null)
                baseModel.setField("factoryManager", factoryManager);
            if (!planList.isEmpty())
                baseModel.setField("floorPlans", planList);
        }
        // Each AF attribute is matched by its compatible name against the definitions stored at
        // setup. Attributes without a definition are ignored.
        List<AFAttribute> afAttributes = afAsset.getAttributes();
        List<PMAttribute> modelAttributes = new ArrayList<>();
                for (AFAttribute afAttribute : afAttributes) {
                    String afAttributeName = Utils.toCompatibleAttributeName(afAttribute.getName());
            if (!attributeDefinitionsMap.containsKey(afAttributeName)) {
                continue;
            }
            PMAttribute iotAttribute = attributeDefinitionsMap.get(afAttributeName);
            // Removing the matched definition leaves, after the loop, only definitions that no
            // asset attribute matched; those are applied below as constant fields. The sync record
            // builds a new map on each call, so the next asset starts with every definition.
            attributeDefinitionsMap.remove(afAttributeName);
            String iotAttributeName = iotAttribute.getName();
            logger.info("AF attribute name: " + afAttributeName + " IOT Attribute name: " + iotAttributeName);
            // Handle Devices which attached with a PI point reference
            if (pmClass == Machine.class
                    && iotAttribute.getType() == PMAttribute.ValueType.DEVICE) {
                // The attribute's point link resolves to a PI point, which is registered as an
                // indirectly connected device of the template's device model. The attribute's
                // value becomes the new device id. If no point is found, the attribute is dropped.
                PIPoint point = piServerAccessManager.getPIPoint(afAttribute.getPointLink());
                if (point != null) {
                    logger.info("POINT Name: " + point.getName());
                    ActivationRequest request = new ActivationRequest(afAttributeName,
                            iotAttribute.getDeviceModel(), point.getWebId(), point.getRecordedDataLink(),
                            point.getUnit(), syncName);
                    String deviceId = piPointGateway.registerIndirectlyConnectedDevice(request);
                    logger.info("Device created: " + deviceId);
                    iotAttribute.setName(afAttributeName);
                    iotAttribute.setValue(deviceId);
                    modelAttributes.add(iotAttribute);
                }
                // Device attributes skip the value lookup below, because their value is the device
                // id and not the current AF value.
                continue;
            }
            String valueLink = afAttribute.getValueLink();
            AFAttributeValue afAttributeValue = piServerAccessManager.getAFAttributeValue(valueLink);
            Object iotAttributeValue = afAttributeValue.getValue();
            // For Machine and Product, "attributes" definitions go into the free-form list under
            // the AF attribute name. Everything else is set as a field by its IoT name with the
            // current AF value.
            if ((pmClass == Machine.class || pmClass == Product.class)
                    && iotAttributeName.equalsIgnoreCase(PM_ATTRIBUTE)) {
                    iotAttribute.setName(afAttributeName);
                    iotAttribute.setValue(iotAttributeValue);
                    modelAttributes.add(iotAttribute);
            } else {
                baseModel.setField(iotAttributeName, iotAttributeValue);
            }
        }
        // Placeholder entries named "attributes" are not real fields and must not reach setField
        // in the loop below.
        attributeDefinitionsMap.values().removeIf(a -> PM_ATTRIBUTE.equalsIgnoreCase(a.getName()));
        // What remains is definitions with no matching asset attribute, mostly the constants from
        // unmatched mapping keys. For example, a mapping of "Plant A" to "location" leaves a
        // definition with value "Plant A", so every asset gets that literal in the field named by
        // the compatible form of location.
        for (String attKey: attributeDefinitionsMap.keySet()) {
            logger.info("Handling Attribute key: " + attKey);
            PMAttribute pmAttribute = attributeDefinitionsMap.get(attKey);
            baseModel.setField(pmAttribute.getName(), pmAttribute.getValue());
        }
        // The list is only set when it is non-empty, so models without free-form attributes keep
        // their default.
        if (!modelAttributes.isEmpty()) {
            baseModel.setField("attributes", modelAttributes);
        }
        return baseModel;

    }

    /**
     * Builds a model for CSV import using the same reflection and name matching as the base-model
     * path. It does not apply unmatched definitions as constants. Values mapped to "machines" or
     * "windows" are collected into one list instead of being set one field at a time.
     */
    private BaseModel createPMCSVFileOnClassAndAsset(AFAsset afAsset,
                                                        SyncRecord syncRecord) throws Exception {
        String iotBO = syncRecord.getIotBO();
        Class pmClass = null;
        BaseModel baseModel = null;
        try {
            pmClass = Class.forName("models.iot.pm." + iotBO);
            baseModel = createBaseModelBasedOnIoTBO(pmClass);
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (baseModel == null)
            throw new Exception("Model " + iotBO + " can't be created");
        Map<String, PMAttribute> attributeDefinitionsMap = syncRecord.getPmAttributeDefinitions();
        List<AFAttribute> afAttributes = afAsset.getAttributes();
        List<PMAttribute> modelAttributes = new ArrayList<>();
        // One list serves both list fields. Which field receives it depends only on the model
        // class.
        List<String> stringList = new ArrayList<>();
        for (AFAttribute afAttribute : afAttributes) {
            String afAttributeName = Utils.toCompatibleAttributeName(afAttribute.getName());
            // Like the base-model path, this lookup uses the compatible form of the AF name. It
            // leaves the definitions map unchanged.
            if (!attributeDefinitionsMap.containsKey(afAttributeName)) {
                continue;
            }
            PMAttribute iotAttribute = attributeDefinitionsMap.get(afAttributeName);
            String iotAttributeName = iotAttribute.getName();
            logger.info("AF attribute name: " + afAttributeName + " IOT Attribute name: " + iotAttributeName);
            String valueLink = afAttribute.getValueLink();
            AFAttributeValue afAttributeValue = piServerAccessManager.getAFAttributeValue(valueLink);
            Object iotAttributeValue = afAttributeValue.getValue();
            if (pmClass == RoutingTask.class && iotAttributeName.equalsIgnoreCase(PM_ATTRIBUTE)) {
                iotAttribute.setName(afAttributeName);
                iotAttribute.setValue(iotAttributeValue);
                modelAttributes.add(iotAttribute);
            } else if (pmClass == RoutingTask.class && iotAttributeName.equalsIgnoreCase("machines")) {
                // Each matching AF attribute adds one string, so three AF attributes mapped to
                // "machines" give a three-element machines list.
                stringList.add(iotAttributeValue.toString());
            } else if (pmClass == MaintenanceSchedule.class && iotAttributeName.equalsIgnoreCase("windows")) {
                stringList.add(iotAttributeValue.toString());
            } else if (pmClass == ProductionLine.class && iotAttributeName.equalsIgnoreCase("machines")) {
                stringList.add(iotAttributeValue.toString());
            }   else {
                baseModel.setField(iotAttributeName, iotAttributeValue);
            }
        }
        if (!modelAttributes.isEmpty()) {
            baseModel.setField("attributes", modelAttributes);
        }
        // RoutingTask and ProductionLine receive the list as machines, and MaintenanceSchedule
        // receives it as windows. For other classes the list is always empty.
        if (!stringList.isEmpty()
                && (pmClass == RoutingTask.class || pmClass == ProductionLine.class)) {
            baseModel.setField("machines", stringList);
        }
        if (!stringList.isEmpty() && pmClass == MaintenanceSchedule.class) {
            baseModel.setField("windows", stringList);
        }
        return baseModel;

    }


    /**
     * Turns a template's attributes into definitions keyed by the compatible AF name, which is the
     * key the model builders look up. PI Point references become DEVICE definitions carrying the
     * device model URN. Other attributes are typed by their AF type. Mapping keys that match no
     * template attribute become STRING constants.
     */
    private Map<String, PMAttribute> convertAFAttributeToPMAttribute(String urn,
                                                         List<AFAttribute> afTemplateAttributes, Map<String, String> fieldsMap) {
        Map<String, PMAttribute> pmAttributeHashMap = new HashMap<>();
        for (AFAttribute afAttribute: afTemplateAttributes) {
            PMAttribute pmAttribute = new PMAttribute();
            String iotAttributeName = fieldsMap.get(afAttribute.getName()); // check if the afAttribute was mapped to IoT Model
            if (iotAttributeName == null) continue;
            // Removing the matched key means that, after this loop, fieldsMap holds only the keys
            // that match no template attribute.
            fieldsMap.remove(afAttribute.getName());
            // The definition takes the mapped IoT field name; "attributes" marks a free-form
            // attribute rather than a direct field of the model.
            pmAttribute.setName(iotAttributeName);
            // For a Machine template the URN names the device model created in setup; for other
            // templates it is empty.
            if ("PI Point".equals(afAttribute.getDataReferencePlugIn())) {
                pmAttribute.setType(PMAttribute.ValueType.DEVICE);
                pmAttribute.setDeviceModel(urn);
            } else {
                this.setPmAttributeType(pmAttribute, afAttribute);
            }
            pmAttributeHashMap.put(Utils.toCompatibleAttributeName(afAttribute.getName()), pmAttribute);
        }
        // Each leftover key becomes a constant: the name is the compatible IoT field name and the
        // value is the mapping key itself. It is keyed by that IoT name, so it only meets an asset
        // attribute if one happens to share the name. Otherwise it reaches the model builder's
        // trailing loop.
        for (String fieldKey: fieldsMap.keySet()) {
            PMAttribute pmAttribute = new PMAttribute();
            String attName = Utils.toCompatibleAttributeName(fieldsMap.get(fieldKey));
            pmAttribute.setName(attName);
            pmAttribute.setValue(fieldKey);
            pmAttribute.setType(PMAttribute.ValueType.STRING);
            pmAttributeHashMap.put(attName, pmAttribute);
        }
        return pmAttributeHashMap;
    }


    /**
     * Maps the AF value type to a PM value type. Double becomes NUMBER, the three integer widths
     * become INTEGER, and DateTime becomes DATE. A type that ends in "Array" as a whole word, such
     * as "Int32Array", becomes LIST, and anything else, such as "Single", becomes STRING.
     */
    private void setPmAttributeType(PMAttribute pmAttribute, AFAttribute afAttribute) {
        switch (afAttribute.getType()) {
            case "Double":
                pmAttribute.setType(PMAttribute.ValueType.NUMBER);
                break;
            case "Boolean":
                pmAttribute.setType(PMAttribute.ValueType.BOOLEAN);
                break;
            case "Int64":
            case "Int32":
            case "Int16":
                pmAttribute.setType(PMAttribute.ValueType.INTEGER);
                break;
            case "DateTime":
                pmAttribute.setType(PMAttribute.ValueType.DATE);
                break;
            default:
                if (afAttribute.getType().matches("\\w+Array")){
                    pmAttribute.setType(PMAttribute.ValueType.LIST);
                } else {
                    pmAttribute.setType(PMAttribute.ValueType.STRING);
                }
        }
    }

    /**
     * Invokes the class's no-argument constructor. On any reflection failure it logs the error and
     * returns null, and the callers turn that null into an exception.
     */
    private BaseModel createBaseModelBasedOnIoTBO(Class pmClass) {
        try {
            Constructor defaultConstructor = pmClass.getDeclaredConstructor();
            return (BaseModel)defaultConstructor.newInstance();
        } catch (NoSuchMethodException e) {
            logger.error(e.getMessage());
            logger.error(e.getStackTrace());
        } catch (InstantiationException e) {
            logger.error(e.getMessage());
            logger.error(e.getStackTrace());
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage());
            logger.error(e.getStackTrace());
        } catch (InvocationTargetException e) {
            logger.error(e.getMessage());
            logger.error(e.getStackTrace());
        }
        return null;
    }

}
