// Stand-in for the platform's extended data row: a bill, entry or sub-entry row with its position in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The bill key and bill number are read from the row's bill when asked, so a key given at save time is seen.
 * Row indexes: a bill row has 0 and 0; an entry row its row and 0; a sub-entry row its entry row and its own row.
 */
public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;
	private final int rowIndex;
	private final int subRowIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, int subRowIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
		this.subRowIndex = subRowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/** Index of the row's bill in the batch. */
	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getSubRowIndex() {
		return subRowIndex;
	}

	public Object getBillPkId() {
		return getBill().getPkValue();
	}

	/** The bill's number (the number property of base data without a bill number setting), or null. */
	public String getBillNo() {
		DynamicObject bill = getBill();
		IDataEntityType type = bill.getDataEntityType();
		String key = null;
		if (type instanceof BillEntityType) {
			key = ((BillEntityType) type).getBillNo();
			if (StringUtils.isBlank(key) && type instanceof BasedataEntityType) {
				key = ((BasedataEntityType) type).getNumberProperty();
			}
		}
		return StringUtils.isBlank(key) || !type.getProperties().containsKey(key) ? null : bill.getString(key);
	}

	private DynamicObject getBill() {
		DynamicObject bill = dataEntity;
		while (bill.getParent() instanceof DynamicObject) {
			bill = (DynamicObject) bill.getParent();
		}
		return bill;
	}
}
