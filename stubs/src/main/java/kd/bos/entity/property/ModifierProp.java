// Stand-in for the platform's modifier field: the user reference that an operation stamps with the current user.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {

	public ModifierProp() {
		setBaseEntityId("bos_user");
	}
}
