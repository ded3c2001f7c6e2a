// Stand-in for the platform's bill status field: a text status with, per status value, the fields to stamp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** The host adds a StatusItemPro to getStatusItems() for each status that stamps an operator and a date. */
public class BillStatusProp extends TextProp {

	private List<StatusItemPro> statusItems = new ArrayList<>();

	public List<StatusItemPro> getStatusItems() {
		return statusItems;
	}

	/** The item of that status value, or null. */
	public StatusItemPro getStatusItem(String statusValue) {
		for (StatusItemPro item : statusItems) {
			if (item.value.equals(statusValue)) {
				return item;
			}
		}
		return null;
	}

	/** A status value with its operator (user reference) field, its date field, and whether to clear them instead. */
	public static class StatusItemPro {

		private final String value;
		private final String operationerKey;
		private final String operationDateKey;
		private final boolean clearOperationKey;

		public StatusItemPro(String value, String operationerKey, String operationDateKey, boolean clearOperationKey) {
			this.value = value;
			this.operationerKey = operationerKey;
			this.operationDateKey = operationDateKey;
			this.clearOperationKey = clearOperationKey;
		}

		public String getOperationerKey() {
			return operationerKey;
		}

		public String getOperationDateKey() {
			return operationDateKey;
		}

		/** true: entering this status resets the operator and date fields. */
		public boolean getClearOperationKey() {
			return clearOperationKey;
		}
	}
}
