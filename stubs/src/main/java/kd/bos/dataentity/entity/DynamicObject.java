// Stand-in for the platform's data package: values by property ordinal, a dirty BitSet and a state.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Values are kept by the index of the property in this package's own type; a property of another type (for example
 * of the full bill type on a package of a sub type) is matched by name. Equality is identity.
 */
public class DynamicObject {

	private final IDataEntityType dataEntityType;
	private Object[] values;
	private final BitSet lastDirty = new BitSet();
	private final DataEntityState dataEntityState = new DataEntityState();
	private Object parent;

	public DynamicObject(IDataEntityType type) {
		this.dataEntityType = type;
		this.values = new Object[type.getProperties().size()];
	}

	public IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	public Object get(String name) {
		return get(indexOf(name));
	}

	public Object get(IDataEntityProperty property) {
		return get(indexOf(property));
	}

	/** An unset value reads as the property's default; an unset entry reads as a new empty collection. */
	public Object get(int ordinal) {
		Object value = ordinal < values.length ? values[ordinal] : null;
		if (value != null) {
			return value;
		}
		IDataEntityProperty prop = dataEntityType.getProperties().get(ordinal);
		if (prop instanceof ICollectionProperty) {
			DynamicObjectCollection rows = new DynamicObjectCollection(((ICollectionProperty) prop).getItemType(), this);
			ensureCapacity(ordinal);
			values[ordinal] = rows;
			return rows;
		}
		return prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDefaultValue() : null;
	}

	public void set(String name, Object value) {
		set(indexOf(name), value);
	}

	public void set(IDataEntityProperty property, Object value) {
		set(indexOf(property), value);
	}

	/** Only a changed value marks the field dirty. */
	private void set(int ordinal, Object value) {
		boolean changed = !java.util.Objects.equals(get(ordinal), value);
		ensureCapacity(ordinal);
		values[ordinal] = value;
		if (!changed) {
			return;
		}
		lastDirty.set(ordinal);
		dataEntityState.setBizChanged(ordinal, true);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || "".equals(value)) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public long getLong(String name) {
		return toNumber(get(name)).longValue();
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	/** A reference field holding a package reads as that package's key. */
	private static Number toNumber(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? (Number) value : new BigDecimal(value.toString());
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	@SuppressWarnings("unchecked")
	public ILocaleString getLocaleString(String name) {
		Object value = get(name);
		if (value == null || value instanceof ILocaleString) {
			return (ILocaleString) value;
		}
		return value instanceof Map ? LocaleString.fromMap((Map<String, String>) value) : new LocaleString(value.toString());
	}

	public Object getPkValue() {
		ISimpleProperty pk = dataEntityType.getPrimaryKey();
		return pk == null ? null : get(pk);
	}

	public void setPkValue(Object value) {
		ISimpleProperty pk = dataEntityType.getPrimaryKey();
		if (pk == null) {
			throw new RuntimeException("Entity " + dataEntityType.getName() + " has no primary key");
		}
		set(pk, value);
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	public BitSet getLastDirty() {
		return lastDirty;
	}

	private int indexOf(IDataEntityProperty property) {
		DataEntityPropertyCollection props = dataEntityType.getProperties();
		int ordinal = property.getOrdinal();
		if (ordinal >= 0 && ordinal < props.size() && props.get(ordinal) == property) {
			return ordinal;
		}
		return indexOf(property.getName());
	}

	private int indexOf(String name) {
		DataEntityPropertyCollection props = dataEntityType.getProperties();
		for (int i = 0; i < props.size(); i++) {
			if (props.get(i).getName().equals(name)) {
				return i;
			}
		}
		throw new RuntimeException("Entity " + dataEntityType.getName() + " has no property " + name);
	}

	private void ensureCapacity(int ordinal) {
		if (ordinal >= values.length) {
			Object[] grown = new Object[dataEntityType.getProperties().size()];
			System.arraycopy(values, 0, grown, 0, values.length);
			values = grown;
		}
	}
}
