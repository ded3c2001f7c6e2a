// Stand-in for the platform's field property base: a simple field with a must-input flag and an empty-value test.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.IValueComparator;
import kd.bos.entity.validate.RequiredValidator;

/** Built by the host: no-arg constructor, then setName, setDisplayName, setMustInput, and the subclass's setters. */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle, IValidatorHanlder {

	/** Empty: null, blank text, a zero number, or a reference whose key is empty. */
	private static final IValueComparator EMPTY = new IValueComparator() {
		@Override
		public boolean compareValue(Object value) {
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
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
			if (value instanceof CharSequence || value instanceof ILocaleString) {
				return value.toString().trim().isEmpty();
			}
			return false;
		}
	};

	/** The key comparator also takes the text "0" as empty. */
	static final IValueComparator PK_EMPTY = new IValueComparator() {
		@Override
		public boolean compareValue(Object value) {
			return EMPTY.compareValue(value) || "0".equals(String.valueOf(value).trim());
		}
	};

	private boolean mustInput;

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** The name when no display name was set. */
	@Override
	public LocaleString getDisplayName() {
		LocaleString name = super.getDisplayName();
		return name != null ? name : new LocaleString(getName());
	}

	@Override
	public IValueComparator getValueComparator() {
		return EMPTY;
	}

	/** A fresh list: a RequiredValidator when the field must be input. Subclasses add their own. */
	@Override
	public List<AbstractValidator> getValidators() {
		List<AbstractValidator> validators = new ArrayList<>();
		if (mustInput) {
			validators.add(new RequiredValidator(this));
		}
		return validators;
	}
}
