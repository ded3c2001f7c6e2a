// Stand-in for the platform's query service: rows of the asked fields from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	/** Each row is a package of the entity's type reduced to the selected fields. */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		IDataEntityType type = DataStore.type(entityName, selectFields);
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		for (DynamicObject obj : DataStore.load(type, filters)) {
			rows.add(obj);
		}
		return rows;
	}
}
