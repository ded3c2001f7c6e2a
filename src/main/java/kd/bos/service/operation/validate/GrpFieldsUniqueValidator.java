/*
 * Reports duplicate value combinations of the subclass's fields, both among the packages being
 * validated and against stored rows. validate groups packages by a key joined from their field
 * values and marks any group holding more than one package. Unless isIgnoreDB is set, it then
 * loads stored rows matching the first field. Any group that a stored row with another key falls
 * into is also marked. Each package in a marked group gets one message per duplicated key.
 * Subclasses supply the fields and the description, and may change the three switches.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 字段组合唯一性校验：getFields() 各字段（表头字段）取值相同的数据包之间，以及与库中其他数据之间，报重复
 */
public abstract class GrpFieldsUniqueValidator extends AbstractValidator {

	public GrpFieldsUniqueValidator() {
		// MasterIdUniqueValidator casts the result to this type.
		this.validateResult = new GroupFieldsUniqueValidateResult();
	}

	/** 参与唯一性判断的字段 */
	protected abstract List<String> getFields();

	/** 校验描述，用于提示 */
	protected abstract LocaleString getValidateDesc();

	/** 是否不与库中数据比较 */
	protected boolean isIgnoreDB() {
		return false;
	}

	/** 有字段为空的数据包不参与比较 */
	protected boolean isIgnoreBlank() {
		return false;
	}

	/** 只有一个数据包时是否也校验（只能与库中数据比较） */
	protected boolean checkAData() {
		return false;
	}

	/** The fields are read from the packages, so an operation by ids must load them. */
	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.addAll(getFields());
		return fields;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] rows = getDataEntities();
		// A single package is skipped by default, since it cannot clash with itself. checkAData
		// lets it be compared with stored data.
		if (rows == null || rows.length == 0 || (rows.length == 1 && !checkAData())) {
			return;
		}
		List<String> fields = getFields();
		Map<String, List<ExtendedDataEntity>> groups = new LinkedHashMap<>();
		Set<String> pkValues = new HashSet<>();
		for (ExtendedDataEntity row : rows) {
			// Keys are held as strings, matching the String.valueOf form used for stored rows
			// below.
			pkValues.add(String.valueOf(row.getDataEntity().getPkValue()));
			String key = groupKey(row.getDataEntity(), fields);
			// A null key, from a blank value while isIgnoreBlank is set, keeps the package out of
			// every group.
			if (key != null) {
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
			}
		}
		Set<String> duplicated = new HashSet<>();
		for (Map.Entry<String, List<ExtendedDataEntity>> group : groups.entrySet()) {
			if (group.getValue().size() > 1) {
				duplicated.add(group.getKey());
			}
		}
		if (!isIgnoreDB()) {
			MainEntityType mainType = getValidateContext().getBillEntityType();
			String pkName = mainType.getPrimaryKey().getName();
			// Only the stored rows whose first field has one of the values being checked are loaded, as a
			// database-backed store needs; a base data field is compared by its key.
			Set<Object> firstValues = new HashSet<>();
			for (List<ExtendedDataEntity> group : groups.values()) {
				// All packages in a group share the first field's text, so the first package's
				// value stands for the whole group.
				firstValues.add(value(group.get(0).getDataEntity(), fields.get(0)));
			}
			QFilter[] filters = { new QFilter(fields.get(0), "in", firstValues) };
			for (DynamicObject stored : BusinessDataServiceHelper.load(mainType.getName(),
					pkName + "," + String.join(",", fields), filters)) {
				// Stored rows of the packages being checked are replaced by them, so they do not count.
				if (!pkValues.contains(String.valueOf(stored.getPkValue()))) {
					// Example: with fields number and name, a package holding "A" and "x" and a
					// stored row with another key and the same values both give "A+x". The group
					// is then marked even if it holds only one package.
					String key = groupKey(stored, fields);
					if (key != null && groups.containsKey(key)) {
						duplicated.add(key);
					}
				}
			}
		}
		for (String key : duplicated) {
			String message = String.format(ResManager.loadKDString("%1$s：“%2$s”的值“%3$s”重复。",
					"GrpFieldsUniqueValidator_0", "bos-mservice-operation"), getValidateDesc(), captions(fields),
					key);
			// Every package in the group gets the message, not just the second and later ones.
			for (ExtendedDataEntity row : groups.get(key)) {
				addMessage(row, message);
			}
		}
	}

	/**
	 * 字段值连接成的组合键；基础资料取其主键。忽略空值时，有空值返回 null
	 */
	private String groupKey(DynamicObject obj, List<String> fields) {
		List<String> values = new ArrayList<>(fields.size());
		for (String field : fields) {
			Object value = value(obj, field);
			// Null, whitespace-only text, and a Long or Integer zero all count as blank. When
			// blanks are not ignored they become "" in the key, so two blank values match each
			// other.
			boolean blank = value == null || String.valueOf(value).trim().isEmpty()
					|| ((value instanceof Long || value instanceof Integer) && ((Number) value).longValue() == 0);
			if (blank && isIgnoreBlank()) {
				return null;
			}
			values.add(blank ? "" : String.valueOf(value));
		}
		return String.join("+", values);
	}

	/** 字段值；基础资料取其主键 */
	private static Object value(DynamicObject obj, String field) {
		IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(field);
		Object value = prop == null ? null : prop.getValue(obj);
		// Base data values yield their primary key, so references to the same record compare as
		// equal.
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	private String captions(List<String> fields) {
		List<String> names = new ArrayList<>(fields.size());
		for (String field : fields) {
			IDataEntityProperty prop = getValidateContext().getBillEntityType().findProperty(field);
			// Falls back to the field key when the property or its display name is missing.
			names.add(prop == null || prop.getDisplayName() == null ? field : prop.getDisplayName().toString());
		}
		return String.join("+", names);
	}
}
