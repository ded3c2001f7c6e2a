// Stand-in for the platform's mutex service: a process-wide lock table keyed by group, entity and data id.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * A lock is held by the user, client and global session of the {@link RequestContext} that required it, and
 * outlives the handle: only batchRelease frees it. It is not re-entrant: a second require is refused while the lock
 * stands, whoever asks. A request with autoclearlostlock=true and maxlocktime_s &gt; 0 takes over a lock older than
 * that many seconds. Requests with isOpenIntentLocks=true also leave an intent lock per entity, kept until
 * batchReleaseIntent.
 */
public class DataMutex implements Closeable {

	private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();
	private static final Map<String, Set<String>> INTENT_LOCKS = new HashMap<>();

	private DataMutex() {
	}

	public static DataMutex create() {
		return new DataMutex();
	}

	/** One entry per request: its dataObjId and whether the lock was granted. */
	public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		RequestContext ctx = RequestContext.get();
		synchronized (LOCKS) {
			for (Map<String, Object> request : requests) {
				String objId = text(request.get("dataObjId"));
				String entityKey = text(request.get("entityKey"));
				String key = key(text(request.get("groupId")), entityKey, objId);
				Map<String, String> held = LOCKS.get(key);
				if (held != null && Boolean.TRUE.equals(request.get("autoclearlostlock"))) {
					long maxSeconds = request.get("maxlocktime_s") instanceof Number
							? ((Number) request.get("maxlocktime_s")).longValue() : -1L;
					if (maxSeconds > 0 && System.currentTimeMillis() - Long.parseLong(held.get("time")) > maxSeconds * 1000L) {
						held = null;
					}
				}
				if (held != null) {
					result.put(objId, Boolean.FALSE);
					continue;
				}
				Map<String, String> info = new HashMap<>();
				String userId = ctx.getUserId();
				info.put("userid", userId == null || userId.trim().isEmpty() ? "-1" : userId);
				info.put("client", ctx.getClient());
				info.put("GLOBALSESSION", ctx.getGlobalSessionId());
				info.put("operationKey", text(request.get("operationKey")));
				info.put("dataObjNumber", text(request.get("dataObjNumber")));
				info.put("time", String.valueOf(System.currentTimeMillis()));
				LOCKS.put(key, info);
				if (Boolean.TRUE.equals(request.get("isOpenIntentLocks"))) {
					INTENT_LOCKS.computeIfAbsent(entityKey, e -> new HashSet<>()).add(objId);
				}
				result.put(objId, Boolean.TRUE);
			}
		}
		return result;
	}

	/** A copy of the holder's info (userid, client, GLOBALSESSION, ...), or null when the lock is free. */
	public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
		synchronized (LOCKS) {
			Map<String, String> held = LOCKS.get(key(groupId, entityKey, dataObjId));
			return held == null ? null : new HashMap<>(held);
		}
	}

	/** Frees each requested lock; every entry is true (a lock already free counts as released). */
	public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		synchronized (LOCKS) {
			for (Map<String, Object> request : requests) {
				String objId = text(request.get("dataObjId"));
				LOCKS.remove(key(text(request.get("groupId")), text(request.get("entityKey")), objId));
				result.put(objId, Boolean.TRUE);
			}
		}
		return result;
	}

	/** Each map goes from entity to the data ids whose intent locks end. */
	public void batchReleaseIntent(List<Map<String, Set<String>>> entityIds) {
		synchronized (LOCKS) {
			for (Map<String, Set<String>> map : entityIds) {
				for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
					Set<String> ids = INTENT_LOCKS.get(entry.getKey());
					if (ids != null) {
						ids.removeAll(entry.getValue());
					}
				}
			}
		}
	}

	/** For hosts and tests: the data ids of the entity that hold an intent lock (a copy). */
	public static Set<String> getIntentLocks(String entityKey) {
		synchronized (LOCKS) {
			Set<String> ids = INTENT_LOCKS.get(entityKey);
			return ids == null ? new HashSet<>() : new HashSet<>(ids);
		}
	}

	/** Locks outlive the handle, so closing releases nothing. */
	@Override
	public void close() throws IOException {
	}

	private static String key(String groupId, String entityKey, String objId) {
		return groupId + "\u0001" + entityKey + "\u0001" + objId;
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}
}
