// Stand-in for the platform's range check of a field: a text's length or a number's value outside [min, max].
package kd.bos.entity.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A null bound is open; an empty value passes (must-input is RequiredValidator's check). */
public class ScopeValidator extends SingleFieldValidator {
	private final BigDecimal min;
	private final BigDecimal max;

	public ScopeValidator(IDataEntityProperty prop, BigDecimal min, BigDecimal max) {
		super(prop);
		this.min = min;
		this.max = max;
	}

	@Override
	protected String checkValue(Object value, String caption) {
		String range = "[" + (min == null ? "" : min.toPlainString()) + ", " + (max == null ? "" : max.toPlainString()) + "]";
		if (value instanceof CharSequence || value instanceof ILocaleString) {
			String text = value.toString();
			if (text == null || text.isEmpty() || inRange(new BigDecimal(text.length()))) {
				return null;
			}
			return String.format("“%1$s”的长度超出范围%2$s。", caption, range);
		}
		if (value instanceof Number) {
			BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
			return inRange(number) ? null : String.format("“%1$s”的值超出范围%2$s。", caption, range);
		}
		return null;
	}

	@Override
	protected ValidPromtType getPromptType() {
		return ValidPromtType.SCOPE;
	}

	private boolean inRange(BigDecimal value) {
		return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
	}
}
