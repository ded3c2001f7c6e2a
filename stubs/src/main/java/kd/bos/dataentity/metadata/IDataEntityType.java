// Stand-in for the platform's entity-type contract: name, properties, primary key and parent of a data package type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

	String getName();

	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	IDataEntityType getParent();

	LocaleString getDisplayName();

	DynamicObject createInstance();
}
