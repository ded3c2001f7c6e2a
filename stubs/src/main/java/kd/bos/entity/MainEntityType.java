// Stand-in for the platform's main entity type: the header level of a business object, holding its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

	private String mainOrg;
	private String bizAppNumber;
	private String appId;
	private PermissionControlType permissionControlType = new PermissionControlType(false, false);

	public MainEntityType(String name) {
		super(name);
	}

	/** A property of any level: the header first, then each entry and sub-entry in order. */
	@Override
	public IDataEntityProperty findProperty(String propName) {
		return find(this, propName);
	}

	private static IDataEntityProperty find(EntityType type, String propName) {
		IDataEntityProperty prop = type.getProperty(propName);
		if (prop != null) {
			return prop;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntityType) {
				prop = find((EntityType) ((ICollectionProperty) p).getItemType(), propName);
				if (prop != null) {
					return prop;
				}
			}
		}
		return null;
	}

	/** This type and every entry and sub-entry type, keyed by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	private static void collect(EntityType type, Map<String, EntityType> all) {
		all.put(type.getName(), type);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntityType) {
				collect((EntityType) ((ICollectionProperty) p).getItemType(), all);
			}
		}
	}

	/** Name of the main organization property, or null. */
	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	public String getBizAppNumber() {
		return bizAppNumber;
	}

	public void setBizAppNumber(String bizAppNumber) {
		this.bizAppNumber = bizAppNumber;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** Not controlled unless the host sets it. */
	public PermissionControlType getPermissionControlType() {
		return permissionControlType;
	}

	public void setPermissionControlType(PermissionControlType permissionControlType) {
		this.permissionControlType = permissionControlType;
	}

	/** The stand-in store has one table per entity, named after it. */
	public String getAlias() {
		return getName();
	}

	/** The stand-in store has a single route. */
	public String getDBRouteKey() {
		return "sys";
	}
}
