// Stand-in for the platform's key sequence: keys come from the store's one shared sequence.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DataStore;

public class SequenceReader {

	public SequenceReader(DBRoute route) {
	}

	/** Gives a new key to each package and entry row whose key is empty (null, 0, blank). */
	public void autoSetPrimaryKey(DynamicObject[] dataEntities, IDataEntityType type) {
		DataStore.assignKeys(dataEntities);
	}
}
