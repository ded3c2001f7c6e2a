// Stand-in for the platform's entity type: a named list of properties built in code (header, entry or sub-entry level).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The host adds properties to {@link #getProperties()}; the collection gives each its ordinal and this type as parent.
 * Entries are added as {@code EntryProp}s whose item type is an {@link EntryType}.
 */
public class EntityType implements IDataEntityType {

	private final String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);
	private LocaleString displayName;
	private IDataEntityType parent;
	private ISimpleProperty primaryKey;

	public EntityType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The key set with setPrimaryKey, else the first simple property named "id", else null. */
	@Override
	public ISimpleProperty getPrimaryKey() {
		if (primaryKey != null) {
			return primaryKey;
		}
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof ISimpleProperty && "id".equals(prop.getName())) {
				return (ISimpleProperty) prop;
			}
		}
		return null;
	}

	public void setPrimaryKey(ISimpleProperty primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	/** The name when no display name was set. */
	@Override
	public LocaleString getDisplayName() {
		return displayName != null ? displayName : new LocaleString(name);
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	/** A property of this level only (null when absent). */
	public IDataEntityProperty getProperty(String propName) {
		return properties.get(propName);
	}

	/** A property of this level only; {@link MainEntityType} searches every level. */
	public IDataEntityProperty findProperty(String propName) {
		return properties.get(propName);
	}

	/** The non-collection properties of this level, in order. */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty prop : properties) {
			if (!(prop instanceof ICollectionProperty)) {
				fields.put(prop.getName(), prop);
			}
		}
		return fields;
	}

	/** The first property of this level that is a modify time (the modify-date property), or null. */
	public IModifyTimeProperty getModifyTimeProperty() {
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof IModifyTimeProperty) {
				return (IModifyTimeProperty) prop;
			}
		}
		return null;
	}
}
