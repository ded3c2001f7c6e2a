// Stand-in for the platform's must-input check of a field: an empty value is reported.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The field's own value comparator decides what is empty; a field without one is empty when it holds nothing.
 */
public class RequiredValidator extends SingleFieldValidator {

	public RequiredValidator(IDataEntityProperty prop) {
		super(prop);
	}

	@Override
	protected String checkValue(Object value, String caption) {
		return isEmpty(value) ? String.format("请填写“%s”。", caption) : null;
	}

	@Override
	protected ValidPromtType getPromptType() {
		return ValidPromtType.MUSTINPUT;
	}

	private boolean isEmpty(Object value) {
		if (getvProperty() instanceof IValidatorHanlder) {
			return ((IValidatorHanlder) getvProperty()).getValueComparator().compareValue(value);
		}
		return value == null;
	}
}
