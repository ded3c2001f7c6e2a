// Stand-in for the platform's save service: writes packages to the in-memory store (pending inside a transaction).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public final class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	/** Gives keys to new rows, stores copies, marks the packages as from the database and clears their dirty bits. */
	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		DataStore.save(dataEntities);
		return dataEntities;
	}

	public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
		return save(dataEntities);
	}
}
