// Stand-in for the platform's primary key field: a long key by default; null, 0 and blank count as no key.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.entity.validate.IValueComparator;

/** For a text key the host calls setPropertyType(String.class) and setDbType(Types.VARCHAR). */
public class PKFieldProp extends FieldProp {

	public PKFieldProp() {
		setPropertyType(Long.class);
		setDbType(Types.BIGINT);
	}

	@Override
	public IValueComparator getValueComparator() {
		return PK_EMPTY;
	}
}
