// Stand-in for the platform's property contract: a named field of an entity type, read and written on data packages.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	int getOrdinal();

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	LocaleString getDisplayName();

	IDataEntityType getParent();

	Class<?> getPropertyType();
}
