// Stand-in for the platform's ORM collection helper: null-safe emptiness.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
