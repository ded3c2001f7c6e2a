// Stand-in for the platform's resource manager: returns the given text, formatted with the args when there are any.
package kd.bos.dataentity.resource;

public class ResManager {

	private ResManager() {
	}

	/** Without args the text comes back unformatted, so callers may still format its placeholders themselves. */
	public static String loadKDString(String text, String resourceKey, String project, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
