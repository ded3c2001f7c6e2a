// Stand-in for the platform's item class field: a reference whose entity is named by another (type) field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

	private String typePropName;

	/** Name of the field that holds the referenced entity's name. */
	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}
}
