// Stand-in for the platform's must-input check of a field: an empty value is reported.
package kd.bos.entity.validate;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Empty: null, blank text (multi-language text in the current language), a zero number, an empty collection; a field
 * with its own value comparator decides itself.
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
			IValueComparator comparator = ((IValidatorHanlder) getvProperty()).getValueComparator();
			if (comparator != null) {
				return comparator.compareValue(value);
			}
		}
		if (value == null) {
			return true;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).signum() == 0;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof CharSequence || value instanceof ILocaleString) {
			String text = value.toString();
			return text == null || text.trim().isEmpty();
		}
		return false;
	}
}
