// Stand-in for the platform's per-thread cache: values keyed by name, seen only by the thread that stored them.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<>();
		}
	};

	private ThreadCache() {
	}

	/** The value this thread cached under the key; else the loader's value, which is cached and returned. */
	@SuppressWarnings("unchecked")
	public static <T> T get(String key, CacheLoader<T> loader) {
		Map<String, Object> values = VALUES.get();
		if (!values.containsKey(key)) {
			values.put(key, loader.load());
		}
		return (T) values.get(key);
	}
}
