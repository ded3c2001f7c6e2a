// Stand-in for the platform's check-box field: its value is a Boolean, false when unset.
package kd.bos.entity.property;

import java.sql.Types;

public class BooleanProp extends FieldProp {

	public BooleanProp() {
		setPropertyType(Boolean.class);
		setDbType(Types.BOOLEAN);
	}
}
