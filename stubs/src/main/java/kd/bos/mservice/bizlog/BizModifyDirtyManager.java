// Stand-in for the platform's modify tracker: stored values of the packages at init, their changed fields after the write.
package kd.bos.mservice.bizlog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.log.api.EntityModifyInfo;
import kd.bos.log.api.IBizModifyDirtyManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The monitored fields are the header fields of the operation's entity type (its primary key aside).
 * A package without a stored copy (a new bill) has no changes.
 */
public class BizModifyDirtyManager implements IBizModifyDirtyManager {

	private MainEntityType entityType;
	private String operationKey;
	private final List<IDataEntityProperty> fields = new ArrayList<>();
	private final Map<String, DynamicObject> packages = new HashMap<>();
	private final Map<String, Map<String, String>> storedValues = new HashMap<>();
	private final Map<String, Tuple<String, String>> contents = new HashMap<>();

	@Override
	public void init(MainEntityType entityType, DynamicObject[] dataEntities, String operationKey) {
		this.entityType = entityType;
		this.operationKey = operationKey;
		fields.clear();
		packages.clear();
		storedValues.clear();
		contents.clear();
		String pkName = entityType.getPrimaryKey() == null ? null : entityType.getPrimaryKey().getName();
		StringBuilder select = new StringBuilder();
		for (IDataEntityProperty field : entityType.getFields().values()) {
			if (!field.getName().equals(pkName)) {
				fields.add(field);
				select.append(select.length() == 0 ? "" : ",").append(field.getName());
			}
		}
		if (dataEntities == null) {
			return;
		}
		for (DynamicObject dataEntity : dataEntities) {
			Object pk = dataEntity.getPkValue();
			if (pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString())) {
				continue;
			}
			DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(pk, entityType.getName(), select.toString());
			if (stored == null) {
				continue;
			}
			Map<String, String> values = new HashMap<>();
			for (IDataEntityProperty field : fields) {
				values.put(field.getName(), text(stored.get(field.getName())));
			}
			packages.put(pk.toString(), dataEntity);
			storedValues.put(pk.toString(), values);
		}
	}

	@Override
	public String[] getModifyFieldsFullNameInMonitor(String pkValue) {
		return getEntityModifyInfo(pkValue).getChanges().keySet().toArray(new String[0]);
	}

	/** The changes of the bill, field by field (caption, stored value, value now). */
	@Override
	public EntityModifyInfo getEntityModifyInfo(String pkValue) {
		EntityModifyInfo info = new EntityModifyInfo(entityType == null ? null : entityType.getName(), pkValue);
		Map<String, String> values = storedValues.get(pkValue);
		if (values == null) {
			return info;
		}
		DynamicObject dataEntity = packages.get(pkValue);
		for (IDataEntityProperty field : fields) {
			String oldValue = values.get(field.getName());
			String newValue = text(dataEntity.get(field.getName()));
			if (!oldValue.equals(newValue)) {
				String caption = field.getDisplayName() == null ? null : field.getDisplayName().toString();
				caption = caption == null || caption.trim().isEmpty() ? field.getName() : caption;
				info.getChanges().put(field.getName(), new EntityModifyInfo.FieldChange(caption, oldValue, newValue));
			}
		}
		return info;
	}

	/** Content "caption: old -> new; ..." and tag "key1,key2" (both empty when nothing changed). */
	@Override
	public void buildContent(String pkValue, EntityModifyInfo modifyInfo) {
		StringBuilder content = new StringBuilder();
		StringBuilder tag = new StringBuilder();
		for (Map.Entry<String, EntityModifyInfo.FieldChange> entry : modifyInfo.getChanges().entrySet()) {
			EntityModifyInfo.FieldChange change = entry.getValue();
			content.append(content.length() == 0 ? "" : "; ").append(change.getCaption()).append(": ")
					.append(change.getOldValue()).append(" -> ").append(change.getNewValue());
			tag.append(tag.length() == 0 ? "" : ",").append(entry.getKey());
		}
		contents.put(pkValue, new Tuple<>(content.toString(), tag.toString()));
	}

	@Override
	public Tuple<String, String> getModifyContent(String pkValue) {
		return contents.get(pkValue);
	}

	/** Appended to the bill key to name the audit entry: "_" and the operation key. */
	@Override
	public String getModifyFlag(String pkValue) {
		return "_" + operationKey;
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}
}
