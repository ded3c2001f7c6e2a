// Stand-in for the platform's record of one bill's changes: field by field, old and new value.
package kd.bos.log.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityModifyInfo {

	private final String entityNumber;
	private final String pkValue;
	private final Map<String, FieldChange> changes = new LinkedHashMap<>();

	public EntityModifyInfo(String entityNumber, String pkValue) {
		this.entityNumber = entityNumber;
		this.pkValue = pkValue;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getPkValue() {
		return pkValue;
	}

	/** Changes by field key, in field order (live map: a plugin may remove or edit entries). */
	public Map<String, FieldChange> getChanges() {
		return changes;
	}

	public static class FieldChange {

		private final String caption;
		private String oldValue;
		private String newValue;

		public FieldChange(String caption, String oldValue, String newValue) {
			this.caption = caption;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		public String getCaption() {
			return caption;
		}

		public String getOldValue() {
			return oldValue;
		}

		public String getNewValue() {
			return newValue;
		}
	}
}
