// Stand-in for the platform's metadata store: the app an entity belongs to, from the registered entity type.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataDao {

	/** The registered entity's biz app number (or else its app id); null for an unknown entity. */
	public static String getAppNumberByEntityNumber(String entityNumber) {
		MainEntityType type;
		try {
			type = EntityMetadataCache.getDataEntityType(entityNumber);
		} catch (RuntimeException e) {
			return null;
		}
		if (type == null) {
			return null;
		}
		String number = type.getBizAppNumber();
		return number == null || number.trim().isEmpty() ? type.getAppId() : number;
	}
}
