/*
 * At beginOperationTransaction, sets each header decimal field that names an entry column to the
 * sum of that column, replacing any value it held. preparePropertys requests both the header field
 * and its source.
 */
package kd.bos.service.operation.plugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.DecimalProp;

/**
 * 表头汇总字段：表头小数字段的 summaryField 设为 "单据体.字段" 时，取该单据体各行此字段之和
 */
public class UpdateEntrySummaryPlugin extends AbstractOperationServicePlugIn {

	/**
	 * By ids only the asked fields are loaded: each summed header field and the "entry.field" it sums.
	 */
	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		for (IDataEntityProperty prop : getBillEntityType().getProperties()) {
			if (prop instanceof DecimalProp && ((DecimalProp) prop).getSummaryField() != null) {
				e.getFieldKeys().add(prop.getName());
				e.getFieldKeys().add(((DecimalProp) prop).getSummaryField());
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject obj : e.getDataEntities()) {
			for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
				if (!(prop instanceof DecimalProp)) {
					continue;
				}
				String summaryField = ((DecimalProp) prop).getSummaryField();
				// Example: "entry.qty" gives dot 5, entry "entry" and field "qty". Rows holding 2,
				// 5 and null sum to 7, because null values are skipped.
				int dot = summaryField == null ? -1 : summaryField.indexOf('.');
				// No dot, a leading dot, or an entry name the package lacks leaves the field
				// unchanged.
				if (dot <= 0 || !obj.getDataEntityType().getProperties().containsKey(summaryField.substring(0, dot))) {
					continue;
				}
				String field = summaryField.substring(dot + 1);
				// An entry with no rows produces zero, not null.
				BigDecimal sum = BigDecimal.ZERO;
				for (DynamicObject row : obj.getDynamicObjectCollection(summaryField.substring(0, dot))) {
					BigDecimal value = row.getBigDecimal(field);
					if (value != null) {
						sum = sum.add(value);
					}
				}
				obj.set(prop, sum);
			}
		}
	}
}
