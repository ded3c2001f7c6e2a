// Stand-in for the platform's bill entity type: a main type with bill number, status and key-field settings.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

/** The modifier and modify-date fields are found by their property classes (ModifierProp, ModifyDateProp). */
public class BillEntityType extends MainEntityType {

	private String billNo;
	private String billStatus;
	private String billKeyField;

	public BillEntityType(String name) {
		super(name);
	}

	/** Name of the bill number property, or null. */
	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	/** Name of the status property (a BillStatusProp), or null. */
	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	/** Name of the field shown instead of the bill number in log messages, or null. */
	public String getBillKeyField() {
		return billKeyField;
	}

	public void setBillKeyField(String billKeyField) {
		this.billKeyField = billKeyField;
	}

	/** The main organization property when getMainOrg() names a MainOrgProp, else null. */
	public MainOrgProp getMainOrgProperty() {
		IDataEntityProperty prop = getMainOrg() == null ? null : findProperty(getMainOrg());
		return prop instanceof MainOrgProp ? (MainOrgProp) prop : null;
	}
}
