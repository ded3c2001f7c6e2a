// Stand-in for the platform's metadata cache: the entity types, operations and net-control groups the host registered.
package kd.bos.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;

/**
 * The host registers types ({@link #registerEntity}), each entity's operation maps ({@link #registerOperations}) and
 * net-control groups ({@link #registerNetCtrlOperations}). The platform's own entities the code loads by name
 * (bos_user, bos_aduit_log_new, perm_olddataruleenable, bos_devportal_bizapp) are registered here.
 */
public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, List<Map<String, Object>>> OPERATIONS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, List<Map<String, Object>>>> NET_CTRL = new ConcurrentHashMap<>();

	static {
		BasedataEntityType user = new BasedataEntityType("bos_user");
		add(user, new PKFieldProp(), "id");
		add(user, new TextProp(), "number", "name", "username");
		user.setNumberProperty("number");
		user.setNameProperty("name");
		registerEntity(user);

		MainEntityType auditLog = new MainEntityType("bos_aduit_log_new");
		add(auditLog, new PKFieldProp(), "id");
		add(auditLog, new TextProp(), "username", "opname", "opdesc");
		add(auditLog, new DateTimeProp(), "opdate");
		add(auditLog, new TextProp(), "modifybillid", "modifybillno", "modifyfields", "modifycontent", "modifycontent_tag",
				"bizobjname", "bizobjnumber", "clienttype", "clientip", "opusername", "userid", "bizappid", "bizappname");
		registerEntity(auditLog);

		MainEntityType oldDataRule = new MainEntityType("perm_olddataruleenable");
		add(oldDataRule, new PKFieldProp(), "id");
		add(oldDataRule, new BooleanProp(), "enable_olddatarule");
		registerEntity(oldDataRule);

		BasedataEntityType bizApp = new BasedataEntityType("bos_devportal_bizapp");
		PKFieldProp appKey = new PKFieldProp();
		appKey.setPropertyType(String.class);
		appKey.setDbType(Types.VARCHAR);
		add(bizApp, appKey, "id");
		add(bizApp, new TextProp(), "number", "masterid");
		add(bizApp, new MuliLangTextProp(), "name");
		bizApp.setNumberProperty("number");
		bizApp.setNameProperty("name");
		registerEntity(bizApp);
	}

	private EntityMetadataCache() {
	}

	/** Adds the prototype under the first name and fresh copies of it under the others. */
	private static void add(EntityType type, DynamicProperty prototype, String... names) {
		for (int i = 0; i < names.length; i++) {
			DynamicProperty prop = i == 0 ? prototype : (DynamicProperty) copyProperty(prototype);
			prop.setName(names[i]);
			type.getProperties().add(prop);
		}
	}

	public static void registerEntity(MainEntityType type) {
		TYPES.put(type.getName(), type);
	}

	/**
	 * Stores a copy of each operation map, with "validations" as a non-null ArrayList and "parameter" as a HashMap,
	 * the forms the operation code casts them to.
	 */
	@SuppressWarnings("unchecked")
	public static void registerOperations(String entity, List<Map<String, Object>> ops) {
		List<Map<String, Object>> copies = new ArrayList<>();
		for (Map<String, Object> op : ops) {
			Map<String, Object> copy = new HashMap<>(op);
			Object validations = copy.get("validations");
			copy.put("validations", validations == null ? new ArrayList<>() : new ArrayList<>((List<Object>) validations));
			Object parameter = copy.get("parameter");
			if (parameter instanceof Map && !(parameter instanceof HashMap)) {
				copy.put("parameter", new HashMap<>((Map<String, Object>) parameter));
			}
			copies.add(copy);
		}
		OPERATIONS.put(entity, copies);
	}

	/** Group id to the operations it locks, each a map with "operationKey". */
	public static void registerNetCtrlOperations(String entity, Map<String, List<Map<String, Object>>> groups) {
		NET_CTRL.put(entity, groups);
	}

	/** null when no such entity is registered. */
	public static MainEntityType getDataEntityType(String entityNumber) {
		return entityNumber == null ? null : TYPES.get(entityNumber);
	}

	public static MainEntityType getDataEntityTypeNoCache(String entityNumber) {
		return getDataEntityType(entityNumber);
	}

	/** The entity's operations in registration order; empty when none are registered. */
	public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
		List<Map<String, Object>> ops = entityNumber == null ? null : OPERATIONS.get(entityNumber);
		return ops == null ? new ArrayList<Map<String, Object>>() : ops;
	}

	/** The operation's map; an empty map (never null) when the entity has no operation of that key. */
	public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
		for (Map<String, Object> op : getDataEntityOperate(entityNumber)) {
			if (operationKey != null && operationKey.equals(op.get("key"))) {
				return op;
			}
		}
		return new HashMap<>();
	}

	/** null when nothing is configured. */
	public static Map<String, List<Map<String, Object>>> getDataEntityNetCtrlOperate(String entityNumber) {
		return entityNumber == null ? null : NET_CTRL.get(entityNumber);
	}

	/**
	 * A copy of the entity's type (same class, name and settings) holding only the named fields of every level, the
	 * primary key of each level kept, and the entries that hold a named field (or are named). A dotted key names the
	 * first of its segments that is a field (else the entry it names). Unknown names are passed over. null for an
	 * unknown entity.
	 */
	public static MainEntityType getSubDataEntityType(String entityNumber, Collection<String> fieldNames) {
		MainEntityType type = getDataEntityType(entityNumber);
		if (type == null) {
			return null;
		}
		Map<IDataEntityProperty, Boolean> wanted = new IdentityHashMap<>();
		for (String fieldName : fieldNames == null ? Collections.<String>emptyList() : fieldNames) {
			IDataEntityProperty found = null;
			for (String segment : fieldName.split("\\.")) {
				IDataEntityProperty prop = type.findProperty(segment);
				if (prop != null && (found == null || !(prop instanceof ICollectionProperty))) {
					found = prop;
				}
				if (found != null && !(found instanceof ICollectionProperty)) {
					break;
				}
			}
			if (found != null) {
				wanted.put(found, Boolean.TRUE);
			}
		}
		return (MainEntityType) copyType(type, wanted, true);
	}

	/** The copy of a level, or null when it holds nothing wanted and is not to be kept anyway. */
	private static EntityType copyType(EntityType type, Map<IDataEntityProperty, Boolean> wanted, boolean keep) {
		EntityType copy = newInstance(type.getClass(), type);
		copyFields(type, copy, EntityType.class);
		copy.setPrimaryKey(null);
		ISimpleProperty pk = type.getPrimaryKey();
		boolean holdsWanted = false;
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp) {
				EntityType entryCopy = copyType((EntryType) ((ICollectionProperty) prop).getItemType(), wanted,
						wanted.containsKey(prop));
				if (entryCopy != null) {
					EntryProp entryProp = new EntryProp(prop.getName(), (EntryType) entryCopy);
					entryProp.setDisplayName(prop.getDisplayName());
					copy.getProperties().add(entryProp);
					holdsWanted = true;
				}
			} else if (prop == pk || wanted.containsKey(prop)) {
				IDataEntityProperty propCopy = copyProperty(prop);
				copy.getProperties().add(propCopy);
				if (prop == pk) {
					copy.setPrimaryKey((ISimpleProperty) propCopy);
				} else {
					holdsWanted = true;
				}
			}
		}
		return holdsWanted || keep ? copy : null;
	}

	private static EntityType newInstance(Class<? extends EntityType> cls, EntityType type) {
		try {
			return cls.getConstructor(String.class).newInstance(type.getName());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy entity type " + type.getName(), e);
		}
	}

	/** A new property of the same class with the same settings; ordinal and parent are set when it is added. */
	private static IDataEntityProperty copyProperty(IDataEntityProperty prop) {
		try {
			IDataEntityProperty copy = prop.getClass().getConstructor().newInstance();
			copyFields(prop, copy, Object.class);
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy property " + prop.getName(), e);
		}
	}

	/** Copies the non-static, non-final fields declared from the object's class up to (and with) the given class. */
	private static void copyFields(Object from, Object to, Class<?> top) {
		for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(to, field.get(from));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			if (c == top) {
				break;
			}
		}
	}
}
