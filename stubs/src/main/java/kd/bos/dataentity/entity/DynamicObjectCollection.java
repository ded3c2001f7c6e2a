// Stand-in for the platform's row collection: the entry rows of a data package, each knowing its parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final transient IDataEntityType itemType;
	private final transient Object parent;

	public DynamicObjectCollection(IDataEntityType itemType, Object parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	/** Creates a row of the item type, sets its parent and adds it. */
	public DynamicObject addNew() {
		DynamicObject row = itemType.createInstance();
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}
}
