// Stand-in for the platform's value comparator of a field: tells whether a value counts as empty.
package kd.bos.entity.validate;

public interface IValueComparator {
	/** true when the value is empty or blank for this field. */
	boolean compareValue(Object value);
}
