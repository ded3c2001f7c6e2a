// Stand-in for the platform's date-time field (e.g. a status item's operation date); its value is a java.util.Date.
package kd.bos.entity.property;

import java.sql.Types;
import java.util.Date;

public class DateTimeProp extends FieldProp {

	public DateTimeProp() {
		setPropertyType(Date.class);
		setDbType(Types.TIMESTAMP);
	}
}
