// Stand-in for the platform's field validator handler: a property's own default validators and empty-value test.
package kd.bos.entity.validate;

import java.util.List;

public interface IValidatorHanlder {
	/** null when the field has no special notion of empty. */
	IValueComparator getValueComparator();

	/** A fresh list of fresh validators on each call. */
	List<AbstractValidator> getValidators();
}
