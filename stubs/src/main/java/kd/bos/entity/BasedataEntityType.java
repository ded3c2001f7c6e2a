// Stand-in for the platform's base data entity type: a bill type with number, name and master-id settings.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

	private String numberProperty;
	private String nameProperty;
	private String masteridPropName;
	private int masteridType;

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNumberProperty() {
		return numberProperty;
	}

	public void setNumberProperty(String numberProperty) {
		this.numberProperty = numberProperty;
	}

	public String getNameProperty() {
		return nameProperty;
	}

	public void setNameProperty(String nameProperty) {
		this.nameProperty = nameProperty;
	}

	/** Name of the master-id property (a MasterBasedataProp), or null. */
	public String getMasteridPropName() {
		return masteridPropName;
	}

	public void setMasteridPropName(String masteridPropName) {
		this.masteridPropName = masteridPropName;
	}

	/** 0: the entity has no master-id mechanism. */
	public int getMasteridType() {
		return masteridType;
	}

	public void setMasteridType(int masteridType) {
		this.masteridType = masteridType;
	}
}
