// Stand-in for the platform's query filter: "property op value" with the operators = and in, joined by and.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	/** {@code op} is "=" (value: one value) or "in" (value: a Collection, an array or one value). */
	public QFilter(String property, String cp, Object value) {
		String op = cp == null ? "" : cp.trim().toLowerCase();
		// Any other operator throws here; the platform's QFilter also accepts comparisons such as
		// >, <, like and is null.
		if (!"=".equals(op) && !"in".equals(op)) {
			throw new IllegalArgumentException("QFilter stand-in supports only '=' and 'in', not: " + cp);
		}
		this.property = property;
		this.cp = op;
		this.value = value;
	}

	/** Adds a condition that must hold too; returns this filter. */
	public QFilter and(QFilter other) {
		ands.add(other);
		return this;
	}

	/**
	 * Stand-in internal (used by the store): whether a row passes, given how to read a property of it. Values are
	 * compared by their text, numbers by value, and a reference package by its key, so 1L, 1 and "1" match.
	 */
	public boolean test(Function<String, Object> fieldValue) {
		String actual = key(fieldValue.apply(property));
		boolean ok = false;
		if ("=".equals(cp)) {
			ok = actual == null ? value == null : actual.equals(key(value));
		} else {
			for (Object v : values()) {
				String expected = key(v);
				if (actual == null ? expected == null : actual.equals(expected)) {
					ok = true;
					break;
				}
			}
		}
		for (int i = 0; ok && i < ands.size(); i++) {
			ok = ands.get(i).test(fieldValue);
		}
		return ok;
	}

	private Collection<?> values() {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Arrays.asList(value);
	}

	/** The comparable text of a value: numbers without trailing zeros, a package as its key, null as null. */
	public static String key(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			try {
				return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
			} catch (NumberFormatException e) {
				return value.toString();
			}
		}
		return value.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ')
				.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
		for (QFilter and : ands) {
			sb.append(" and ").append(and);
		}
		return sb.toString();
	}
}
