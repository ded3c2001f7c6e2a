// Stand-in for the platform's delete service: removes rows by primary key from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.DataStore;

public final class DeleteServiceHelper {

	private DeleteServiceHelper() {
	}

	/** Deletes the stored rows of the type's entity with those keys; returns how many there were. */
	public static int delete(IDataEntityType entityType, Object[] pks) {
		return DataStore.delete(entityType.getName(), pks);
	}
}
