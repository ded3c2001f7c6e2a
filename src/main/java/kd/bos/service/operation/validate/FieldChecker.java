/*
 * check resolves field keys against one main entity. It sorts them into missing keys, found
 * properties, and the entries and sub-entries they belong to; the other methods read these
 * results. Results accumulate across calls, because nothing is ever cleared. isOverEntry and
 * getOverEntryNames look only at each field's own entry. getEntityKey returns the first sub-entry
 * seen, else the first entry, else the main entity.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

/**
 * 字段检查：字段是否存在、来自哪些单据体，是否跨了多个单据体
 */
public class FieldChecker {

	private final MainEntityType mainType;

	private final List<String> notExistsFields = new ArrayList<>();

	private final List<IDataEntityProperty> fieldProps = new ArrayList<>();

	/**
	 * Insertion order is kept, and getEntityKey relies on it to pick the first entry seen.
	 */
	private final Set<EntryType> entrys = new LinkedHashSet<>();

	private final Set<SubEntryType> subEntrys = new LinkedHashSet<>();

	/** 每个字段所在的最深一级单据体（表头字段不计） */
	private final Set<EntryType> deepest = new LinkedHashSet<>();

	public FieldChecker(MainEntityType mainType) {
		this.mainType = mainType;
	}

	public void check(Collection<String> fieldKeys) {
		for (String fieldKey : fieldKeys) {
			IDataEntityProperty prop = findField(fieldKey);
			if (prop == null) {
				notExistsFields.add(fieldKey);
				continue;
			}
			fieldProps.add(prop);
			IDataEntityType owner = prop.getParent();
			if (owner instanceof EntryType) {
				deepest.add((EntryType) owner);
			}
			// A sub-entry field also uses the entry above it.
			while (owner instanceof EntryType) {
				if (owner instanceof SubEntryType) {
					subEntrys.add((SubEntryType) owner);
				} else {
					entrys.add((EntryType) owner);
				}
				owner = owner.getParent();
			}
		}
	}

	/**
	 * A dotted key ("entry.field", "basedata.number") names the first of its segments that is a
	 * field of the entity; entity names and further segments are passed over.
	 */
	private IDataEntityProperty findField(String fieldKey) {
		// Example: for "entry.qty", the segment "entry" is a collection property and is passed
		// over, so "qty" is returned. A key with no field segment is recorded as missing.
		for (String segment : fieldKey.split("\\.")) {
			IDataEntityProperty prop = mainType.findProperty(segment);
			if (prop != null && !(prop instanceof ICollectionProperty)) {
				return prop;
			}
		}
		return null;
	}

	public boolean isNotExistsFields() {
		return !notExistsFields.isEmpty();
	}

	public Collection<String> getNotExistsFields() {
		return notExistsFields;
	}

	/**
	 * 字段来自多条单据体路径：两个最深的单据体互不在对方之上
	 */
	public boolean isOverEntry() {
		// Every pair is compared, including a field's entry with itself, which always lies on its
		// own path. Two sibling entries under the bill give true; an entry and its own sub-entry
		// give false.
		for (EntryType a : deepest) {
			for (EntryType b : deepest) {
				if (!isOnPath(a, b) && !isOnPath(b, a)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isOnPath(EntryType upper, EntryType lower) {
		for (IDataEntityType type = lower; type != null; type = type.getParent()) {
			if (type == upper) {
				return true;
			}
		}
		return false;
	}

	public String getOverEntryNames(String sep) {
		List<String> names = new ArrayList<>();
		for (EntryType entry : deepest) {
			names.add(entry.getName());
		}
		return String.join(sep, names);
	}

	/**
	 * 字段所在的最深一级：子单据体，否则单据体，否则主实体
	 */
	public String getEntityKey() {
		// With several sub-entries, the first one recorded wins.
		if (!subEntrys.isEmpty()) {
			return subEntrys.iterator().next().getName();
		}
		if (!entrys.isEmpty()) {
			return entrys.iterator().next().getName();
		}
		return mainType.getName();
	}

	public Set<EntryType> getEntrys() {
		return entrys;
	}

	public Set<SubEntryType> getSubEntrys() {
		return subEntrys;
	}

	public List<IDataEntityProperty> getFieldProps() {
		return fieldProps;
	}
}
