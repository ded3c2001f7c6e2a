// Stand-in for the platform's business-data loader: reads copies of stored rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/** Loaded packages are copies holding the asked fields, marked as from the database and not dirty. */
public final class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
		return DataStore.load(DataStore.type(entityNumber, selectProperties), filters);
	}

	/** Every field of the entity; null when the key is not stored. */
	public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
		// Every call reads the store, with no cache as on the platform, so saves show at once.
		return single(pk, DataStore.type(entityNumber, null));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectProperties) {
		return single(pk, DataStore.type(entityNumber, selectProperties));
	}

	/** The fields of the given type (the entity is the type's name); null when the key is not stored. */
	public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
		return single(pk, type);
	}

	/** Keyed by primary key value, in store order. */
	public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject obj : load(entityNumber, selectProperties, filters)) {
			result.put(obj.getPkValue(), obj);
		}
		return result;
	}

	private static DynamicObject single(Object pk, IDataEntityType type) {
		DynamicObject[] objs = DataStore.load(new Object[] { pk }, type);
		return objs.length == 0 ? null : objs[0];
	}
}
