// Stand-in for the platform's app reader: an app's id by its number, from the app metadata stand-in.
package kd.bos.metadata.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class AppReader {

	/** Null when no app of that number is registered. */
	public static String getAppIdByNumber(String appNumber) {
		AppInfo info = AppMetadataCache.getAppInfoByNumber(appNumber);
		return info == null ? null : info.getId();
	}
}
