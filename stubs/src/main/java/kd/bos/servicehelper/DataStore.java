// Stand-in internal: the in-memory data store behind the service helpers, rows keyed by entity name and primary key.
package kd.bos.servicehelper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * One process-wide table per entity name; a row is a map from property name to value (an entry is a list of such
 * maps). Saving merges the package's properties into the stored row, so a package of a sub type leaves the other
 * fields as they are. Inside a transaction (TX.required) the writes of the thread stay pending, visible only to that
 * thread, until the outermost handle closes.
 */
public final class DataStore {

	private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<>();
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

	/** The writes of an open transaction (a null row deletes) and the packages to mark as stored at commit. */
	private static final class Pending {
		private final Map<String, Map<String, Map<String, Object>>> writes = new LinkedHashMap<>();
		private final List<DynamicObject> saved = new ArrayList<>();
	}

	private DataStore() {
	}

	/** Empties every table (for hosts and tests); the key sequence goes on. */
	public static void clear() {
		synchronized (TABLES) {
			TABLES.clear();
		}
	}

	public static void beginTransaction() {
		PENDING.set(new Pending());
	}

	public static void endTransaction(boolean commit) {
		Pending pending = PENDING.get();
		PENDING.remove();
		if (pending == null || !commit) {
			return;
		}
		for (Map.Entry<String, Map<String, Map<String, Object>>> table : pending.writes.entrySet()) {
			for (Map.Entry<String, Map<String, Object>> row : table.getValue().entrySet()) {
				writeCommitted(table.getKey(), row.getKey(), row.getValue());
			}
		}
		for (DynamicObject obj : pending.saved) {
			markStored(obj);
		}
	}

	/** Gives keys to rows without one, stores copies, marks the packages as from the database and not dirty. */
	public static void save(DynamicObject[] objs) {
		if (objs == null) {
			return;
		}
		assignKeys(objs);
		Pending pending = PENDING.get();
		for (DynamicObject obj : objs) {
			String entity = obj.getDataEntityType().getName();
			String key = QFilter.key(obj.getPkValue());
			write(entity, key, toRow(obj, rows(entity).get(key)));
			if (pending == null) {
				markStored(obj);
			} else {
				pending.saved.add(obj);
			}
		}
	}

	/** Deletes the rows of those keys; returns how many there were. */
	public static int delete(String entity, Object[] keys) {
		Map<String, Map<String, Object>> rows = rows(entity);
		int count = 0;
		for (Object pk : keys) {
			String key = QFilter.key(pk);
			if (rows.remove(key) != null) {
				write(entity, key, null);
				count++;
			}
		}
		return count;
	}

	/** Copies of the rows that pass every filter, as packages of the given type. */
	public static DynamicObject[] load(IDataEntityType type, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (final Map<String, Object> row : rows(type.getName()).values()) {
			boolean ok = true;
			for (int i = 0; ok && filters != null && i < filters.length; i++) {
				ok = filters[i] == null || filters[i].test(name -> value(row, name));
			}
			if (ok) {
				result.add(toObject(row, type));
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	/** Copies of the rows of those keys, in the keys' order; keys not stored are left out. */
	public static DynamicObject[] load(Object[] keys, IDataEntityType type) {
		Map<String, Map<String, Object>> rows = rows(type.getName());
		List<DynamicObject> result = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Object pk : keys) {
			String key = QFilter.key(pk);
			Map<String, Object> row = rows.get(key);
			if (row != null && seen.add(key)) {
				result.add(toObject(row, type));
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	/** The entity's type reduced to the comma-separated fields (see getSubDataEntityType), or its full type if none. */
	public static IDataEntityType type(String entity, String selectFields) {
		List<String> fields = new ArrayList<>();
		for (String field : (selectFields == null ? "" : selectFields).split(",")) {
			if (!field.trim().isEmpty() && !fields.contains(field.trim())) {
				fields.add(field.trim());
			}
		}
		IDataEntityType type = fields.isEmpty() ? EntityMetadataCache.getDataEntityType(entity)
				: EntityMetadataCache.getSubDataEntityType(entity, fields);
		if (type == null) {
			throw new IllegalArgumentException("No entity type registered for " + entity);
		}
		return type;
	}

	/** Gives a key from the shared sequence to each package and entry row whose key is empty. */
	public static void assignKeys(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			ISimpleProperty pk = obj.getDataEntityType().getPrimaryKey();
			if (pk != null) {
				String key = QFilter.key(obj.getPkValue());
				if (key == null || key.trim().isEmpty() || "0".equals(key.trim())) {
					obj.setPkValue(newKey(pk));
				} else if (key.matches("-?\\d{1,18}")) {
					SEQUENCE.accumulateAndGet(Long.parseLong(key), Math::max);
				}
			}
			for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
				if (prop instanceof ICollectionProperty) {
					assignKeys(obj.getDynamicObjectCollection(prop.getName()).toArray(new DynamicObject[0]));
				}
			}
		}
	}

	private static Object newKey(ISimpleProperty pk) {
		long next = SEQUENCE.incrementAndGet();
		int dbType = pk.getDbType();
		if (pk.getPropertyType() == String.class || dbType == Types.VARCHAR || dbType == Types.CHAR
				|| dbType == Types.NVARCHAR || dbType == Types.NCHAR) {
			return String.valueOf(next);
		}
		if (pk.getPropertyType() == Integer.class || pk.getPropertyType() == int.class || dbType == Types.INTEGER) {
			return (int) next;
		}
		return next;
	}

	/** The committed rows of the entity with this thread's pending writes over them (a snapshot). */
	private static Map<String, Map<String, Object>> rows(String entity) {
		Map<String, Map<String, Object>> rows;
		synchronized (TABLES) {
			Map<String, Map<String, Object>> table = TABLES.get(entity);
			rows = table == null ? new LinkedHashMap<>() : new LinkedHashMap<>(table);
		}
		Pending pending = PENDING.get();
		if (pending != null && pending.writes.containsKey(entity)) {
			for (Map.Entry<String, Map<String, Object>> row : pending.writes.get(entity).entrySet()) {
				if (row.getValue() == null) {
					rows.remove(row.getKey());
				} else {
					rows.put(row.getKey(), row.getValue());
				}
			}
		}
		return rows;
	}

	private static void write(String entity, String key, Map<String, Object> row) {
		Pending pending = PENDING.get();
		if (pending == null) {
			writeCommitted(entity, key, row);
		} else {
			pending.writes.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(key, row);
		}
	}

	private static void writeCommitted(String entity, String key, Map<String, Object> row) {
		synchronized (TABLES) {
			Map<String, Map<String, Object>> table = TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
			if (row == null) {
				table.remove(key);
			} else {
				table.put(key, row);
			}
		}
	}

	/** A new row: the stored one (if any) with the package's properties written over it; entry rows match by key. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toRow(DynamicObject obj, Map<String, Object> old) {
		Map<String, Object> row = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
		for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
			if (prop instanceof ICollectionProperty) {
				List<Map<String, Object>> oldRows = (List<Map<String, Object>>) row.get(prop.getName());
				List<Map<String, Object>> rows = new ArrayList<>();
				for (DynamicObject entry : obj.getDynamicObjectCollection(prop.getName())) {
					rows.add(toRow(entry, findRow(oldRows, entry)));
				}
				row.put(prop.getName(), rows);
			} else {
				row.put(prop.getName(), copy(obj.get(prop)));
			}
		}
		return row;
	}

	private static Map<String, Object> findRow(List<Map<String, Object>> rows, DynamicObject entry) {
		ISimpleProperty pk = entry.getDataEntityType().getPrimaryKey();
		String key = QFilter.key(entry.getPkValue());
		if (rows == null || pk == null || key == null) {
			return null;
		}
		for (Map<String, Object> row : rows) {
			if (key.equals(QFilter.key(row.get(pk.getName())))) {
				return row;
			}
		}
		return null;
	}

	private static DynamicObject toObject(Map<String, Object> row, IDataEntityType type) {
		DynamicObject obj = type.createInstance();
		fill(obj, row);
		markStored(obj);
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject obj, Map<String, Object> row) {
		for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
			Object value = row.get(prop.getName());
			if (prop instanceof ICollectionProperty) {
				DynamicObjectCollection entries = obj.getDynamicObjectCollection(prop.getName());
				if (value instanceof List) {
					for (Map<String, Object> entryRow : (List<Map<String, Object>>) value) {
						fill(entries.addNew(), entryRow);
					}
				}
			} else if (row.containsKey(prop.getName())) {
				obj.set(prop, copy(value));
			}
		}
	}

	/** From the database, no dirty or changed bits, on the package and every entry row. */
	private static void markStored(DynamicObject obj) {
		obj.getDataEntityState().setFromDatabase(true);
		obj.getLastDirty().clear();
		DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
		for (int i = 0; i < props.size(); i++) {
			obj.getDataEntityState().setBizChanged(i, false);
			if (props.get(i) instanceof ICollectionProperty) {
				for (DynamicObject entry : obj.getDynamicObjectCollection(props.get(i).getName())) {
					markStored(entry);
				}
			}
		}
	}

	/** Mutable values are copied; a referenced package is shared, as a reference. */
	@SuppressWarnings("unchecked")
	private static Object copy(Object value) {
		if (value instanceof LocaleString) {
			return LocaleString.fromMap((Map<String, String>) value);
		}
		if (value instanceof Date) {
			return ((Date) value).clone();
		}
		return value;
	}

	/** A row's value for a filter: the property itself, or "ref.prop" of a referenced package. */
	private static Object value(Map<String, Object> row, String name) {
		if (row.containsKey(name) || name.indexOf('.') <= 0) {
			return row.get(name);
		}
		Object ref = row.get(name.substring(0, name.indexOf('.')));
		String sub = name.substring(name.indexOf('.') + 1);
		if (!(ref instanceof DynamicObject)) {
			return null;
		}
		DynamicObject obj = (DynamicObject) ref;
		if (obj.getDataEntityType().getPrimaryKey() != null && obj.getDataEntityType().getPrimaryKey().getName().equals(sub)) {
			return obj.getPkValue();
		}
		return obj.getDataEntityType().getProperties().containsKey(sub) ? obj.get(sub) : null;
	}
}
