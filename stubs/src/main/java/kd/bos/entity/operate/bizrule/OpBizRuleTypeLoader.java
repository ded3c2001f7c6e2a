// Stand-in for the platform's business-rule type registry: operation tasks from system property operation.tasks.
package kd.bos.entity.operate.bizrule;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpBizRuleTypeLoader {

	/** The tasks of system property "operation.tasks" (comma-separated name=class), in order; empty when unset. */
	public static Map<String, String> loadOperationTask() {
		Map<String, String> tasks = new LinkedHashMap<>();
		String value = System.getProperty("operation.tasks");
		if (value == null) {
			return tasks;
		}
		for (String def : value.split(",")) {
			int eq = def.indexOf('=');
			if (eq > 0 && def.substring(eq + 1).trim().length() > 0) {
				tasks.put(def.substring(0, eq).trim(), def.substring(eq + 1).trim());
			}
		}
		return tasks;
	}
}
