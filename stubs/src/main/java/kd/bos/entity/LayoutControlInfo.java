// Stand-in for the platform's layout control settings: whether field layouts are chosen by bill type.
package kd.bos.entity;

public class LayoutControlInfo {

	private LayoutControlInfo() {
	}

	/** The host registers no form layouts, so layouts are never bound to bill types. */
	public static boolean isBillTypeLayout() {
		return false;
	}
}
