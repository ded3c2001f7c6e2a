// Stand-in for the platform's text field, with an optional maximum length.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ScopeValidator;

public class TextProp extends FieldProp {

	private int maxLenth;

	public TextProp() {
		setPropertyType(String.class);
		setDbType(Types.VARCHAR);
	}

	/** 0 (the default) means no limit. */
	public void setMaxLenth(int maxLenth) {
		this.maxLenth = maxLenth;
	}

	/** Adds a length check (ScopeValidator over [0, maxLenth]) when a maximum length is set. */
	@Override
	public List<AbstractValidator> getValidators() {
		List<AbstractValidator> validators = super.getValidators();
		if (maxLenth > 0) {
			validators.add(new ScopeValidator(this, BigDecimal.ZERO, BigDecimal.valueOf(maxLenth)));
		}
		return validators;
	}
}
