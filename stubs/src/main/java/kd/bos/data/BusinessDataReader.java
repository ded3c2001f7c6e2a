// Stand-in for the platform's data reader: loads stored packages by primary key from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.DataStore;

public final class BusinessDataReader {

	private BusinessDataReader() {
	}

	/**
	 * Copies of the stored rows of those keys as packages of {@code type} (the entity is the type's name), in the keys'
	 * order; keys not stored are left out. References are kept as stored, whatever {@code loadReferenceData} says.
	 */
	public static DynamicObject[] load(Object[] pkArray, IDataEntityType type, Boolean loadReferenceData) {
		return DataStore.load(pkArray, type);
	}
}
