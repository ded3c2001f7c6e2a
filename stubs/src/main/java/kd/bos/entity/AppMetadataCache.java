// Stand-in for the platform's application metadata cache: the apps the host registered, by number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

	private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

	private AppMetadataCache() {
	}

	public static void registerApp(AppInfo app) {
		APPS.put(app.getNumber(), app);
	}

	/** null when no app of that number is registered. */
	public static AppInfo getAppInfoByNumber(String number) {
		return number == null ? null : APPS.get(number);
	}
}
