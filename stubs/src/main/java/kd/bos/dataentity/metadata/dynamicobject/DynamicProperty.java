// Stand-in for the platform's dynamic property: a field built in code, storing its value in the data package.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

	private String name;
	private LocaleString displayName;
	private int ordinal = -1;
	private IDataEntityType parent;
	private Class<?> propertyType;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(Class<?> propertyType) {
		this.propertyType = propertyType;
	}

	/** Text reads as "", decimal as 0, boolean as false, anything else as null. */
	public Object getDefaultValue() {
		Class<?> type = getPropertyType();
		if (type == String.class) {
			return "";
		}
		if (type == BigDecimal.class) {
			return BigDecimal.ZERO;
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.FALSE;
		}
		return null;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(this);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(this, value);
	}

	/** Sets the value without further work of the property (no events here); it marks the field dirty too. */
	public void setValueFast(DynamicObject dataEntity, Object value) {
		dataEntity.set(this, value);
	}

	/** Puts the default value back. */
	public void resetDTValue(DynamicObject dataEntity) {
		dataEntity.set(this, getDefaultValue());
	}

	/** The property of the same name in the package's own type (the package may be of a sub type), or null. */
	public DynamicProperty findTrueProperty(DynamicObject dataEntity) {
		IDataEntityProperty own = dataEntity.getDataEntityType().getProperties().get(name);
		if (own == null) {
			return null;
		}
		return own instanceof DynamicProperty ? (DynamicProperty) own : this;
	}
}
