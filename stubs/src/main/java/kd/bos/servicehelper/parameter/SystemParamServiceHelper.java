// Stand-in for the platform's app-parameter service: the one parameter asked for ("kapiloglevel") is a system property.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {

	private static final String API_LOG_LEVEL = "kapiloglevel";

	private SystemParamServiceHelper() {
	}

	/** The app's parameters: {kapiloglevel: value} when the system property "kapiloglevel" is set, else null (none). */
	public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
		String level = System.getProperty(API_LOG_LEVEL);
		if (level == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<>();
		params.put(API_LOG_LEVEL, level);
		return params;
	}
}
