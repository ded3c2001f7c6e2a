// Stand-in for the platform's collection dynamic property: an entry whose rows are packages of the item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

	private final IDataEntityType itemType;

	public DynamicCollectionProperty(String name, IDataEntityType itemType) {
		this.itemType = itemType;
		setName(name);
		setPropertyType(DynamicObjectCollection.class);
	}

	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}
}
