// Stand-in for the platform's validator ordering: fatal-level rules run first, warnings last, otherwise as added.
package kd.bos.entity.validate;

import java.util.Comparator;

public class ValidatePriorityComparator implements Comparator<AbstractValidator> {
	@Override
	public int compare(AbstractValidator a, AbstractValidator b) {
		return rank(b) - rank(a);
	}

	private static int rank(AbstractValidator v) {
		ErrorLevel level = v.getErrorLevl();
		return (level == null ? ErrorLevel.Error : level).ordinal();
	}
}
