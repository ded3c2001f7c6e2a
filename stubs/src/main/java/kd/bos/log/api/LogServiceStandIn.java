// Stand-in for the platform's log service: keeps every app log line it receives, for the host to read.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

public class LogServiceStandIn implements ILogService {

	private static final List<AppLogInfo> APP_LOGS = new ArrayList<>();

	@Override
	public void addBatchLog(List<AppLogInfo> logInfos) {
		synchronized (APP_LOGS) {
			APP_LOGS.addAll(logInfos);
		}
	}

	/** A copy of the app log lines received so far, in order. */
	public static List<AppLogInfo> getAppLogs() {
		synchronized (APP_LOGS) {
			return new ArrayList<>(APP_LOGS);
		}
	}

	public static void clear() {
		synchronized (APP_LOGS) {
			APP_LOGS.clear();
		}
	}
}
