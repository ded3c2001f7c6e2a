// Stand-in for the platform's tenant system settings: read from the Java system property named by the key itself.
package kd.bos.session;

public final class SystemPropertyUtils {

	private SystemPropertyUtils() {
	}

	/** The setting's value, or null when unset; every tenant shares the process's system properties. */
	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty(key);
	}

	/** "true"/"false" (any case) of the setting; the default when it is unset or blank. */
	public static boolean getBooleanExt(String tenantId, String key, boolean defaultValue) {
		String value = System.getProperty(key);
		return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
