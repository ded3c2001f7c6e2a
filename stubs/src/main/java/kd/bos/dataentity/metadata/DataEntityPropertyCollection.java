// Stand-in for the platform's property list of an entity type: ordered, looked up by name.
package kd.bos.dataentity.metadata;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	private final transient IDataEntityType owner;

	public DataEntityPropertyCollection(IDataEntityType owner) {
		this.owner = owner;
	}

	/** The property of that name, or null when there is none. */
	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty prop : this) {
			if (prop.getName().equals(name)) {
				return prop;
			}
		}
		return null;
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	/** A DynamicProperty gets its index as ordinal and the owner as parent. */
	@Override
	public boolean add(IDataEntityProperty prop) {
		if (prop instanceof DynamicProperty) {
			((DynamicProperty) prop).setOrdinal(size());
			((DynamicProperty) prop).setParent(owner);
		}
		return super.add(prop);
	}
}
