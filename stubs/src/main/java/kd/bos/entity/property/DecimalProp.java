// Stand-in for the platform's decimal field, with an optional value range.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ScopeValidator;

public class DecimalProp extends FieldProp {

	private BigDecimal min;
	private BigDecimal max;
	private String summaryField;

	public DecimalProp() {
		setPropertyType(BigDecimal.class);
		setDbType(Types.DECIMAL);
	}

	/** The allowed range; a null bound is open. */
	public void setRange(BigDecimal min, BigDecimal max) {
		this.min = min;
		this.max = max;
	}

	/** "entry.field" when this header field holds the sum of that entry decimal field over the entry's rows, or null. */
	public String getSummaryField() {
		return summaryField;
	}

	public void setSummaryField(String summaryField) {
		this.summaryField = summaryField;
	}

	/** Adds a range check (ScopeValidator) when a bound is set. */
	@Override
	public List<AbstractValidator> getValidators() {
		List<AbstractValidator> validators = super.getValidators();
		if (min != null || max != null) {
			validators.add(new ScopeValidator(this, min, max));
		}
		return validators;
	}
}
