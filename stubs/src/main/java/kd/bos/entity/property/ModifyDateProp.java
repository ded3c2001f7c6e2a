// Stand-in for the platform's modify-date field: the date-time field an operation stamps and the version check reads.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IModifyTimeProperty;

public class ModifyDateProp extends DateTimeProp implements IModifyTimeProperty {
}
