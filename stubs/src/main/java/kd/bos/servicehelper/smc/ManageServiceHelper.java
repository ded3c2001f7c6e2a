// Stand-in for the platform's app management: the disabled apps come from the system property "disabledappids".
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

public final class ManageServiceHelper {

	private ManageServiceHelper() {
	}

	/** A new, changeable set of the comma-separated app ids in the system property "disabledappids". */
	public static Set<String> getDisabledAppIds() {
		Set<String> ids = new HashSet<>();
		for (String id : System.getProperty("disabledappids", "").split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}
}
