// Stand-in for the platform's script-engine proxy plugin factory: hands out plugins that do nothing.
package kd.bos.entity.dynplugin;

import java.util.List;
import java.util.Map;

public class KingScriptEntityDynamicProxyPluginFactory {

	public static KingScriptEntityDynamicProxyPlugin create(PluginObject pluginObject) {
		return new KingScriptEntityDynamicProxyPlugin();
	}

	public static class PluginObject {

		public static PluginObject createOperatePluginProxy(List<Map<String, Object>> plugins, String entityTypeId,
				String operationKey) {
			return new PluginObject();
		}
	}
}
