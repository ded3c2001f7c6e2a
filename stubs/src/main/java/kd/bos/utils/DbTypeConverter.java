// Stand-in for the platform's value converter: turns a value into the Java type of a java.sql.Types column.
package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

public final class DbTypeConverter {

	private DbTypeConverter() {
	}

	/** The converted value; the value unchanged when it does not convert or the type is not a number or text. */
	public static Object safeConvert(int dbType, Object value) {
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		try {
			switch (dbType) {
				case Types.BIGINT:
					return value instanceof Long ? value : Long.valueOf(new BigDecimal(text).longValueExact());
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
					return value instanceof Integer ? value : Integer.valueOf(new BigDecimal(text).intValueExact());
				case Types.DECIMAL:
				case Types.NUMERIC:
					return value instanceof BigDecimal ? value : new BigDecimal(text);
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.LONGVARCHAR:
					return value.toString();
				default:
					return value;
			}
		} catch (ArithmeticException | NumberFormatException e) {
			return value;
		}
	}
}
