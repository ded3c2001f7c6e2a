// Stand-in for the platform's script-engine proxy plugin: the script engine is not rebuilt, so it does nothing.
package kd.bos.entity.dynplugin;

public class KingScriptEntityDynamicProxyPlugin {

	public void register() {
	}
}
