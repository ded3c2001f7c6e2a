/*
 * Keeps a per-thread record, grouped by entity number, of which operation keys are currently
 * registered for each bill id. The record is a map from bill id to a set of operation keys, stored
 * in `ThreadCache` under a name made of a fixed prefix plus the entity number. It is created empty
 * on first access. Callers register with `record` and remove with `release`; `isExist` reports
 * whether any key is still registered for a bill.
 */
package kd.bos.service.operation.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;

class MutexThreadRecorder {
	private static final String THREAD_MUTEX_RECORD = "thread_op_mutex_records.";
	
	private MutexThreadRecorder() {
		
	}
	
	public static boolean isExist(String entityNumber,String billId){
		Map<String,Set<String>> mutexRecords = loadMutexRecords(entityNumber);
		Set<String> ops = mutexRecords.get(billId);
		// True only when at least one operation key is registered for the bill.
		return !(ops==null || ops.isEmpty());
	}
	
	public static void record(String entityNumber,String billId,String opKey){
		Map<String,Set<String>> mutexRecords = loadMutexRecords(entityNumber);
		Set<String> ops = mutexRecords.get(billId);
		if(ops==null){
			// A set is created the first time a bill is recorded; adding the same key twice has no
			// effect.
			ops = new HashSet<String>(1);
			mutexRecords.put(billId, ops);
		}
		ops.add(opKey);
	}
	
	public static void release(String entityNumber,String billId,String opKey){
		Map<String,Set<String>> mutexRecords = loadMutexRecords(entityNumber);
		Set<String> ops = mutexRecords.get(billId);
	      if (ops != null) {
	        ops.remove(opKey);
	        // Removing the last key drops the bill entry, so `isExist` then returns false.
	        if (ops.isEmpty()) {
	          mutexRecords.remove(billId);
	        }
	      }
	}
	
	private static Map<String,Set<String>> loadMutexRecords(final String entityNumber) {
		String threadVarName = buildThreadVarName(entityNumber);
		// The loader supplies an empty map when nothing is cached under this name for the current
		// thread.
		return ThreadCache.get(threadVarName, new CacheLoader<Map<String, Set<String>>>() {
			@Override
			public Map<String, Set<String>> load() {
				return new HashMap<String,Set<String>>(10);
			}
		});
	}
	private static String buildThreadVarName(String entityNumber) {
		return THREAD_MUTEX_RECORD + entityNumber;
	}
}
