// Stand-in for the platform's row data model: reads field values of one bill, entry or sub-entry row.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;

/**
 * A key is a field of the row or, from an entry row, of a parent row (the bill's header fields). A dotted key may
 * start with an entity name ("entry.qty") and may go on into a referenced package ("org.number"). A key that does
 * not resolve reads as null; multi-language text reads as the current language's text.
 */
public class RowDataModel {
	private DynamicObject row;

	/** The row handed to setRowContext decides the level, so the entity key and type need not be kept. */
	public RowDataModel(String entityKey, MainEntityType mainType) {
	}

	public void setRowContext(DynamicObject row) {
		setRowContext(row, 0);
	}

	public void setRowContext(DynamicObject row, int rowIndex) {
		this.row = row;
	}

	public Object getValue(String fieldKey) {
		if (row == null || fieldKey == null) {
			return null;
		}
		String[] parts = fieldKey.split("\\.");
		int i = 0;
		DynamicObject level = row;
		while (level != null) {
			if (level.getDataEntityType().getProperties().containsKey(parts[0])) {
				break;
			}
			if (parts.length > 1 && parts[0].equalsIgnoreCase(level.getDataEntityType().getName())) {
				i = 1;
				break;
			}
			Object parent = level.getParent();
			level = parent instanceof DynamicObject ? (DynamicObject) parent : null;
		}
		Object value = level;
		for (; i < parts.length; i++) {
			if (!(value instanceof DynamicObject)) {
				return null;
			}
			DynamicObject obj = (DynamicObject) value;
			if (!obj.getDataEntityType().getProperties().containsKey(parts[i])) {
				return null;
			}
			value = obj.get(parts[i]);
		}
		return value instanceof ILocaleString ? value.toString() : value;
	}
}
