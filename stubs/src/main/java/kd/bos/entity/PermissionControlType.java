// Stand-in for the platform's permission control settings of an entity: whether function permissions are checked.
package kd.bos.entity;

public class PermissionControlType {

	private final boolean controlFunction;
	private final boolean anonymousUserControl;

	public PermissionControlType(boolean controlFunction, boolean anonymousUserControl) {
		this.controlFunction = controlFunction;
		this.anonymousUserControl = anonymousUserControl;
	}

	/** true when operations on the entity need the user's function permission. */
	public boolean isControlFunction() {
		return controlFunction;
	}

	/** true when the anonymous user (id -1) is let through. */
	public boolean isAnonymousUserControl() {
		return anonymousUserControl;
	}
}
