// Stand-in for the platform's log service contract: receives app log lines.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

	void addBatchLog(List<AppLogInfo> logInfos);
}
