// Stand-in for the platform's single-field validator: a property's own check, run on the rows of the entity holding it.
package kd.bos.entity.validate;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.SubEntryType;

/**
 * The rows come from the entity key the caller sets (the entity holding the property). A failure is reported with
 * the row named for entry and sub-entry rows, and a field prompt.
 */
public abstract class SingleFieldValidator extends AbstractValidator {
	private final IDataEntityProperty vProperty;

	public SingleFieldValidator(IDataEntityProperty prop) {
		this.vProperty = prop;
	}

	public IDataEntityProperty getvProperty() {
		return vProperty;
	}

	/** Bit flags of where the check runs: 0x01 while editing, 0x02 in operations. */
	public int getCheckPoint() {
		return 0x03;
	}

	/** The message text for a failing value (caption is the field's display name), or null when it passes. */
	protected abstract String checkValue(Object value, String caption);

	protected abstract ValidPromtType getPromptType();

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add(vProperty.getName());
		return fields;
	}

	@Override
	public void validate() {
		if (dataEntities == null) {
			return;
		}
		String name = vProperty.getName();
		String caption = caption(vProperty.getDisplayName(), name);
		for (ExtendedDataEntity row : dataEntities) {
			DynamicObject obj = row.getDataEntity();
			if (obj == null || !obj.getDataEntityType().getProperties().containsKey(name)) {
				continue;
			}
			String text = checkValue(obj.get(name), caption);
			if (text == null) {
				continue;
			}
			IDataEntityType type = obj.getDataEntityType();
			String full;
			FieldPos pos;
			if (type instanceof SubEntryType) {
				full = String.format("“%1$s”第“%2$d”行，“%3$s”第“%4$d”行，%5$s", caption(type.getParent().getDisplayName(), type.getParent().getName()),
						row.getRowIndex() + 1, caption(type.getDisplayName(), type.getName()), row.getSubRowIndex() + 1, text);
				pos = new FieldPos(type.getName(), row.getSubRowIndex(), name, text, getPromptType().getType(), getValidatorId());
			} else if (type instanceof EntryType) {
				full = String.format("“%1$s”第“%2$d”行，%3$s", caption(type.getDisplayName(), type.getName()), row.getRowIndex() + 1, text);
				pos = new FieldPos(type.getName(), row.getRowIndex(), name, text, getPromptType().getType(), getValidatorId());
			} else {
				full = text;
				pos = new FieldPos(name, text, getPromptType().getType(), getValidatorId());
			}
			pos.setFullMsg(full);
			addPromptInfo(pos);
			addMessage(row, full);
		}
	}

	private static String caption(Object displayName, String name) {
		String text = displayName == null ? null : displayName.toString();
		return text == null || text.trim().isEmpty() ? name : text;
	}
}
