// Stand-in for the platform's data-package parameters: the modify-stamp switch, never enabled here.
package kd.bos.dataentity;

public class DynamicObjectParamUtils {

	private DynamicObjectParamUtils() {
	}

	/** True would mean the data layer stamps modifier and modify date itself; the stand-in leaves it to the operation. */
	public static boolean isEnableUpdateModify() {
		return false;
	}
}
