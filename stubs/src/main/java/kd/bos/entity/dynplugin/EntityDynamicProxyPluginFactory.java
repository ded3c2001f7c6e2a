// Stand-in for the platform's dynamic proxy plugin registry: a plugin entry without a class (nothing to run).
package kd.bos.entity.dynplugin;

import java.util.HashMap;
import java.util.Map;

public class EntityDynamicProxyPluginFactory {

	/** The proxy entry appended to an operation's plugins; it names no class, so no plugin is created. */
	public static Map<String, Object> getProxyPlugin(String type) {
		Map<String, Object> plugin = new HashMap<>();
		plugin.put("type", type);
		return plugin;
	}
}
