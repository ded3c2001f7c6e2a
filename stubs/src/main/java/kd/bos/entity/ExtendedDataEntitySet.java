// Stand-in for the platform's extended data set: every bill, entry and sub-entry row of a batch, by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Bill rows are keyed by the main type's name, entry and sub-entry rows by their entry type's name. */
public class ExtendedDataEntitySet {

	private final Map<String, List<ExtendedDataEntity>> rows = new HashMap<>();

	public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject bill = dataEntities[i];
			add(type.getName(), new ExtendedDataEntity(bill, i, 0, 0));
			for (IDataEntityProperty entryProp : bill.getDataEntityType().getProperties()) {
				if (!(entryProp instanceof ICollectionProperty)) {
					continue;
				}
				List<DynamicObject> entryRows = bill.getDynamicObjectCollection(entryProp.getName());
				for (int j = 0; j < entryRows.size(); j++) {
					DynamicObject row = entryRows.get(j);
					add(((ICollectionProperty) entryProp).getItemType().getName(), new ExtendedDataEntity(row, i, j, 0));
					for (IDataEntityProperty subProp : row.getDataEntityType().getProperties()) {
						if (!(subProp instanceof ICollectionProperty)) {
							continue;
						}
						List<DynamicObject> subRows = row.getDynamicObjectCollection(subProp.getName());
						for (int k = 0; k < subRows.size(); k++) {
							add(((ICollectionProperty) subProp).getItemType().getName(),
									new ExtendedDataEntity(subRows.get(k), i, j, k));
						}
					}
				}
			}
		}
	}

	private void add(String entityKey, ExtendedDataEntity row) {
		List<ExtendedDataEntity> list = rows.get(entityKey);
		if (list == null) {
			list = new ArrayList<>();
			rows.put(entityKey, list);
		}
		list.add(row);
	}

	/** The rows of that entity, in batch order; empty when there are none. */
	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		List<ExtendedDataEntity> list = rows.get(entityKey);
		return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[list.size()]);
	}
}
