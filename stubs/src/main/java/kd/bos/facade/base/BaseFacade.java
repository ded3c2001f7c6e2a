// Stand-in for the platform's extension registry: classes registered for a point come from system property facade.<point>.
package kd.bos.facade.base;

import java.util.ArrayList;
import java.util.List;

public class BaseFacade {

	/** The class names of system property "facade.<point>" (comma-separated), or null when none. */
	public List<String> getRegisterClassByExpenPoint(String point) {
		String value = System.getProperty("facade." + point);
		List<String> classes = new ArrayList<>();
		if (value != null) {
			for (String name : value.split(",")) {
				if (!name.trim().isEmpty()) {
					classes.add(name.trim());
				}
			}
		}
		return classes.isEmpty() ? null : classes;
	}
}
