/*
 * Mirrors PI System AF elements built from the configured templates as IoT assets. setup turns
 * each template into a device model and an asset type, then stores a sync record and the
 * template's attribute definitions. sync reads that record back for each template path and creates
 * one IoT asset per AF element not yet registered, registering each device-typed attribute's PI
 * point through the gateway. clean removes what was registered under "am", assets before asset
 * types. setup must run before sync, and all of them share the persistence, PI server and IoT
 * access managers and the logger.
 */
package synchronizer;

import exception.AttributeNotFoundException;
import exception.TemplateNotExistException;

import gateway.PIPointGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import manager.IOTCSAccessManager;

import models.af.AFAsset;
import models.af.AFAttribute;
import models.af.AFTemplate;
import models.af.PIPoint;
import models.iot.ActivationRequest;
import models.iot.Asset;
import models.iot.AssetType;
import models.iot.IOTAttribute;
import models.persistence.SyncConfig;
import models.persistence.SyncRecord;

import persistence.PersistenceDAO;

import utils.Utils;

/**
 * An Asset Monitoring application synchronizer which tracks PISystem for assets.
 */
public class AssetMonitoringSynchronizer extends AppSynchronizer {
	
	/**
	 * Type tags stored with each registered model; clean reads them back to tell assets apart from
	 * asset types.
	 */
	private static final String IOT_AM_ASSET = "Asset";
	private static final String IOT_AM_ASSET_TYPE = "AssetType";

	/**
	 * Resets the persistence store, writes the integrator config, then runs setup, sync and PI
	 * point sync for one sync name and template path. Any setup failure exits with status 1, so
	 * sync never reads a sync record that was never written.
	 */
	public static void main(String[] args) {
		String syncName = "ProcessBaseSyncAM";
		String configName = "sysconfig";
		persistenceManager.drop();
		persistenceManager.existedOrCreate();
		persistenceManager.putIntegratorConfig(configName,
				"https://iotuser:<IOT_PASSWORD>@iot-server.example:443",
				"https://webapiuser:<PI_WEB_API_PASSWORD>@devdata.osisoft.com:443",
				9191);
		// A fresh DAO replaces the one that dropped the store and wrote the config, and init and
		// every later step use it.
		persistenceManager = new PersistenceDAO();
		init(syncName,configName,"am",null, "\\\\PISRV1\\NuGreen\\ElementTemplates[Heater]");

		// Prepare to setup and sync
		SyncConfig syncConfig = prepareBeforeSetupAndSync(syncName);
		// Setup application
		AppSynchronizer amSynchronizer = new AssetMonitoringSynchronizer();
		try {
			amSynchronizer.setup(syncConfig);
		} catch (TemplateNotExistException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		} catch (AttributeNotFoundException e){
			logger.error(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		
		// The gateway is initialised with the same sync name before sync, because createAsset
		// registers devices through it.
		PIPointGateway piPointGateway = new PIPointGateway();
		piPointGateway.init(syncName);
		// Sync application
		amSynchronizer.sync(syncConfig, piPointGateway);
		
		// Runs only after every asset and its devices have been created.
		piPointGateway.syncPIPoints(syncName);
	}
	


	@Override
	public void setup(SyncConfig syncConfig) throws TemplateNotExistException,AttributeNotFoundException {
		// Template paths that already have a sync record are skipped, so running setup again
		// creates no duplicate device models or asset types.
		for (String templatePath : syncConfig.getTemplatePaths()) {
			SyncRecord oldSyncRecord = persistenceManager.getSyncRecordFromPath(syncConfig.getSyncName(),templatePath);
			if(oldSyncRecord!=null){
				logger.info("Sync Config for "+templatePath+ " is already set up");
				continue;
			}
			AFTemplate afTemplate = piServerAccessManager.getAFTemplateByPath(templatePath);
			String templateId = afTemplate.getWebId();
			logger.info("AF template name: " + afTemplate.getName());
			logger.info("AF template webid: " + templateId);

			String urn = getDeviceModelURN(templatePath, syncConfig.getIotAppName());

			// Figure out all IOT attributes needed in Asset Type and create deviceModel
			List<AFAttribute> afTemplateAttributes = getAFAttributeFromTemplate(afTemplate);
			// The device model is created first, and its URN is then passed to the attribute
			// conversion inside createAssetType.
			createDeviceModel(syncConfig.getIotAppName(), urn, afTemplateAttributes);
			// Create AssetType according to AF template
			Map<String, IOTAttribute> attributeDefinitions = createAssetType(syncConfig.getSyncName(), templateId, urn, afTemplateAttributes);
			
			// Add sync record
			persistenceManager.putSyncRecord(syncConfig.getSyncName(),afTemplate,urn,IOT_AM_ASSET);

			// Add template attribute definition associated with template id
			persistenceManager.putAttributeDefinition(syncConfig.getSyncName(),templateId, attributeDefinitions,urn);
		}
	}



	/**
	 * Sync assets between active PI servers and IOT
	 */
	@Override
	public void sync(SyncConfig syncConfig, PIPointGateway piPointGateway) {
		String syncName = syncConfig.getSyncName();
		for(String templatePath : syncConfig.getTemplatePaths()){
			// Requires setup to have stored a record for this path, since the record is used
			// without a null check.
			SyncRecord syncRecord = persistenceManager.getSyncRecordFromPath(syncName,templatePath);
			String templateId = syncRecord.getTemplateId();
			logger.info("AF template id: " + templateId);
			List<AFAsset> afAssets = searchAFAssets(syncRecord.getTemplateName());

			for (AFAsset afAsset : afAssets) {
				// AF elements already registered under "am" by web id are skipped, so sync can be
				// rerun without creating duplicate assets.
				if (persistenceManager.getModelRegistered(afAsset.getWebId(), "am") != null) {
					logger.info("AF Asset " + afAsset.getWebId() + " already synced.");
					continue; // this asset already synced
				}
				// create one asset
				String iotAssetName = createAsset(syncName, afAsset, syncRecord.getAttributeDefinitions(), convertUrnToName(syncRecord.getDeviceModelUrn()), piPointGateway);
				// Both updates happen only after createAsset returns, so a failure while creating
				// an asset records nothing for that element.
				persistenceManager.increaseSyncRecord(templateId);
				persistenceManager.putModelRegistered(syncName, "am", afAsset.getWebId(), iotAssetName, IOT_AM_ASSET);
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see synchronizer.AppSynchronizer#clean(models.persistence.SyncConfig)
	 */
	@Override
	public void clean(SyncConfig syncConfig) {
		// Devices are cleaned first, then registered models.
		cleanDevices(syncConfig);
		
		Map<String, String> modelsToClean = persistenceManager.getIotModelsRegistered(syncConfig.getSyncName(), "am");

		//first iteration to delete assets
		for(String key:modelsToClean.keySet()){
			String type = modelsToClean.get(key);
			if(type.equalsIgnoreCase(IOT_AM_ASSET_TYPE)) continue;
			// urlMap turns the stored type tag into the type string that deleteAppModel receives.
			type = IOTCSAccessManager.urlMap.get(type);
			logger.info("Delete " + type +" "  + key +"status: "+iotcsAccessManager.deleteAppModel(key, type, "am"));
		}
		
		//second iteration to delete asset types
		for(String key:modelsToClean.keySet()){
			String type = modelsToClean.get(key);
			if(!type.equalsIgnoreCase(IOT_AM_ASSET_TYPE)) continue;
			type = IOTCSAccessManager.urlMap.get(type);
			logger.info("Delete " + type +" "  + key +"status: "+iotcsAccessManager.deleteAppModel(key, type, "am"));
		}
		
	}
	
	/**
	 * Converts the template's AF attributes into IoT attributes keyed by name. It builds an asset
	 * type named after the URN from them and registers the template id as an AssetType model. The
	 * same map is returned to be stored as attribute definitions.
	 */
	private Map<String,IOTAttribute> createAssetType(String syncName, String templateId, String urn, List<AFAttribute> afTemplateAttributes) {
		Map<String,IOTAttribute> assetTypeAttributes = convertAFAttributeToIOTAttribute(urn,afTemplateAttributes);
		AssetType assetType = new AssetType();
		assetType.setName(convertUrnToName(urn));
		assetType.setDescription("Asset Type for OSISoft AF Template: " + urn);
		List<IOTAttribute> attributeList = new ArrayList<IOTAttribute>();
		attributeList.addAll(assetTypeAttributes.values());
		assetType.setAttributes(attributeList);
		iotcsAccessManager.createAssetType(assetType);
		persistenceManager.putModelRegistered(syncName,"am",templateId,convertUrnToName(urn),IOT_AM_ASSET_TYPE);
		return assetTypeAttributes;
	}

	/**
	 * Example: "urn:a:b" becomes "urn_a_b"; ":" has no special meaning in a regex, so it matches
	 * literally.
	 */
	private String convertUrnToName(String urn){
		return urn.replaceAll(":", "_");
	}
	/**
	 * Only DEVICE-typed definitions whose AF attribute has a PI point become asset attributes, and
	 * every other definition is dropped. The value returned by iotcsAccessManager.createAsset is
	 * what sync registers for the element.
	 */
	private String createAsset(String syncName, AFAsset afAsset, Map<String,IOTAttribute> attributeDefinitionsMap,
			String assetType, PIPointGateway piPointGateway) {
		List<IOTAttribute> attributeDefinitions = new ArrayList<IOTAttribute>();
		attributeDefinitions.addAll(attributeDefinitionsMap.values());
		Asset asset = new Asset();
		asset.setName(Utils.toCompatibleAttributeName(afAsset.getName()));
		asset.setType(assetType);

		List<IOTAttribute> assetAttributes = new ArrayList<IOTAttribute>();
		for (IOTAttribute attributeDefinition : attributeDefinitions) {
			IOTAttribute assetAttribute = new IOTAttribute();
			String attributeName = attributeDefinition.getName();
			assetAttribute.setName(attributeName);
			if(attributeDefinition.getType()==IOTAttribute.ValueType.DEVICE){
				logger.info("ASSET Attribute Name: " + attributeName);
				// Finds the point by comparing each AF attribute name, after
				// Utils.toCompatibleAttributeName, with the definition name.
				PIPoint point = getAFAttributePoint(afAsset.getAttributes(), attributeName);
				if(point != null){
					logger.info("ASSET Attribute POINT Name: " + point.getName());
					ActivationRequest request = new ActivationRequest(attributeName, attributeDefinition.getDeviceModel(), point.getWebId(),
							point.getRecordedDataLink(),point.getUnit(), syncName);
					// The device id returned for the PI point becomes this attribute's value.
					String deviceId =  piPointGateway.registerIndirectlyConnectedDevice(request);
					assetAttribute.setValue(deviceId);
					assetAttribute.setType(IOTAttribute.ValueType.DEVICE);
					assetAttributes.add(assetAttribute);
				}
			}
		}
		asset.setAttributes(assetAttributes);
		return iotcsAccessManager.createAsset(asset);
	}
	
	/**
	 * Fetches the value of the first attribute whose name equals attributeName exactly, or returns
	 * null. Unlike getAFAttributePoint, it applies no name conversion.
	 */
	private Object getAFAttributeValueByName(List<AFAttribute> attributes, String attributeName) {
		for (AFAttribute afAttribute : attributes) {
			if (attributeName.equals(afAttribute.getName())) {
				String valueLink = afAttribute.getValueLink();
				return piServerAccessManager.getAFAttributeValue(valueLink);
			}
		}
		return null;
	}

	/**
	 * Returns the point of the first matching attribute, or null when none matches, in which case
	 * createAsset skips that attribute.
	 */
	private PIPoint getAFAttributePoint(List<AFAttribute> attributes, String attributeName) {
		for (AFAttribute afAttribute : attributes) {
			if (attributeName.equals(Utils.toCompatibleAttributeName(afAttribute.getName()))) {
				String pointLink = afAttribute.getPointLink();
				return piServerAccessManager.getPIPoint(pointLink);
			}
		}
		return null;
	}

}
