// Stand-in for the platform's entry property: attaches an entry (or sub-entry) type to its parent type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/** Named like its entry type. Adding it to a type's properties makes that type the entry type's parent. */
public class EntryProp extends DynamicCollectionProperty {

	public EntryProp(String name, EntryType itemType) {
		super(name, itemType);
	}

	@Override
	public void setParent(IDataEntityType parent) {
		super.setParent(parent);
		((EntryType) getItemType()).setParent(parent);
	}
}
